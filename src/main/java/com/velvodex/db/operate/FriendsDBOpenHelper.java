/*
 * Stores phone number and name pairs in table ftf_phone_list through a DBOpenHelper, passing rows
 * in and out as maps keyed "phone_num" and "phone_name". The list insert writes every entry as
 * given, while updataOrInsert asks queryPhoneIsExists per entry and then calls update or the
 * single-row insert. Each of those opens and closes its own handle, so one entry costs a lookup
 * and a write.
 */
package com.velvodex.db.operate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvodex.db.DBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsDBOpenHelper {

	private final String Table_Name = "ftf_phone_list";
	private DBOpenHelper dbOpenHelper;

	public FriendsDBOpenHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * No existence check here, so a number already stored is inserted again; a map missing a key
	 * stores null for that column.
	 */
	public void insert(List<Map<String, String>> listMap) {
		if (listMap == null) {
			throw new NullPointerException("insert failed, listMap is null");
		}

			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			if (db.isOpen()) {
				for (int i = 0; i < listMap.size(); i++) {
					Map<String, String> map = listMap.get(i);
					ContentValues values = new ContentValues();
					values.put("phone_num", map.get("phone_num"));
					values.put("phone_name", map.get("phone_name"));
					db.insert(Table_Name, null, values);
				}
				db.close();
			}

	}

	public List<Map<String, String>> getAllUser() {
		List<Map<String, String>> listMap = null;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			// All columns are selected and read by position, so index 0 and 1 must be the number
			// and name columns in the table's order.
			Cursor cursor = db.query(Table_Name, null, null, null, null, null,
					null);
			// Null only when the database is not open; with no rows the list is empty.
			listMap = new ArrayList<Map<String, String>>();
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone_num", cursor.getString(0));
				map.put("phone_name", cursor.getString(1));
				listMap.add(map);
			}
			cursor.close();
			db.close();
		}

		return listMap;
	}

	public void insert(String phone_num, String phone_name) {

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("phone_num", phone_num);
			values.put("phone_name", phone_name);
			db.insert(Table_Name, null, values);
			db.close();
		}

	}

	/**
	 * Example: with 123/A stored, entries {123,B} and {456,C} update 123 to B and insert 456/C.
	 * The check and the write are separate calls, not one transaction.
	 */
	public void updataOrInsert(List<Map<String, String>> listMap) {
		if (listMap == null) {
			throw new NullPointerException("updata failed, listMap is null");
		}

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			for (int i = 0; i < listMap.size(); i++) {
				Map<String, String> map = listMap.get(i);
				String phone_num = map.get("phone_num");
				String phone_name = map.get("phone_name");

				if (queryPhoneIsExists(phone_num)) {
					update(phone_num, phone_name);
				} else {
					insert(phone_num, phone_name);
				}

			}
			db.close();
		}

	}

	public int update(String phone_num, String phone_name) {
		int resultInt = 0;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("phone_name", phone_name);
			// Changes every row with this number and returns how many changed; the result is 0
			// when the number is absent or the database is not open.
			resultInt = db.update(Table_Name, values, "phone_num=?",
					new String[] { phone_num });
			db.close();
		}

		return resultInt;

	}

	/**
	 * True if at least one row has this number. False also when the database is not open. The cursor
	 * and database are closed on both paths.
	 */
	public boolean queryPhoneIsExists(String phone_num) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.query(Table_Name, null, "phone_num=?",
					new String[] { phone_num }, null, null, null);

			if (cursor.moveToFirst()) {
				cursor.close();
				db.close();
				return true;
			}
			cursor.close();
			db.close();
		}
		return false;
	}

}
