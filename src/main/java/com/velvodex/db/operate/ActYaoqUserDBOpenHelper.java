/*
 * Records which user ids belong to an act_id in table ftf_act_yaoq_list, through a DBOpenHelper
 * built from the given Context. Each method opens its own database handle and closes it inside its
 * isOpen branch.
 */
package com.velvodex.db.operate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvodex.db.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ActYaoqUserDBOpenHelper {

	private final String Table_Name = "ftf_act_yaoq_list";
	private DBOpenHelper dbOpenHelper;

	public ActYaoqUserDBOpenHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * Writes one row per list entry with no duplicate check; db.insert's result is ignored, so a
	 * failed row is skipped silently, and an empty list writes nothing.
	 */
	public void insert(String act_id, List<String> listMember) {
		if (listMember == null) {
			throw new NullPointerException("insert failed, listMap is null");
		}

			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			if (db.isOpen()) {
				for (int i = 0; i < listMember.size(); i++) {
					
					String user_id = listMember.get(i);
					
					ContentValues values = new ContentValues();
					values.put("act_id", act_id);
					values.put("user_id", user_id);
					db.insert(Table_Name, null, values);
				}
				db.close();
			}

	}

	/**
	 * Returns null only if the database is not open; otherwise a list, empty when no row matches.
	 */
	public List<String> getAllActUser(String act_id) {
		List<String> listData = null;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.query(Table_Name, new String[] { "user_id" },
					"act_id=?", new String[] { act_id }, null, null, null);
			listData = new ArrayList<String>();
			while (cursor.moveToNext()) {
				listData.add(cursor.getString(0));
			}
			cursor.close();
			db.close();
		}

		return listData;
	}

}
