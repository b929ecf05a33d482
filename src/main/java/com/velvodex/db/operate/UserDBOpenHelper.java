/*
 * Wraps the ftf_user table with one read, two writes and a delete, all keyed on phone_num. Each
 * call opens the database through DBOpenHelper and closes it before returning, so no connection is
 * held between calls.
 */
package com.velvodex.db.operate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvodex.db.DBOpenHelper;

/**
 * 记住的密码 (the MD5 hex that login sends as user_pass), one row per phone number.
 */
public class UserDBOpenHelper {

	private final String Table_Name = "ftf_user";
	private DBOpenHelper dbOpenHelper;

	public UserDBOpenHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * Returns the password stored for phone_num, or "" when there is none.
	 */
	public String queryPassword(String phone_num) {
		String password = "";
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.query(Table_Name, new String[] { "password" },
					"phone_num=?", new String[] { phone_num }, null, null, null);
			// A row whose password is null also yields "", so a caller cannot tell it apart from a
			// missing row.
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				password = cursor.getString(0);
			}
			cursor.close();
			db.close();
		}
		return password;
	}

	/**
	 * Stores the password for phone_num, replacing the one stored before.
	 */
	public void insertPassword(String phone_num, String password) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("phone_num", phone_num);
			values.put("password", password);
			// SQLite's replace deletes the conflicting row and inserts a new one; it overwrites
			// only when phone_num is unique or the primary key in the table's SQL, and otherwise
			// adds a second row.
			db.replace(Table_Name, null, values);
			db.close();
		}
	}

	/**
	 * Changes the password of an existing row. Returns the number of rows changed, 0 when
	 * phone_num has no row.
	 */
	public int replacePassword(String phone_num, String password) {
		int resultInt = 0;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("password", password);
			// Unlike insertPassword, this adds nothing when the number has no row.
			resultInt = db.update(Table_Name, values, "phone_num=?",
					new String[] { phone_num });
			db.close();
		}
		return resultInt;
	}

	/**
	 * Removes the row of phone_num.
	 */
	public void delUser(String phone_num) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Deleting a number that has no row changes nothing and raises no error.
			db.delete(Table_Name, "phone_num=?", new String[] { phone_num });
			db.close();
		}
	}

}
