/*
 * Opens the local SQLite file ftf.db at version 1 and, on first creation, runs three CREATE
 * statements taken from string resources. The Context is kept only to read those resources, so
 * each resource string must hold one complete SQL statement.
 */
package com.velvodex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvodex.R;

/**
 * 本地数据库: the remembered passwords (ftf_user), the phone's contacts (ftf_phone_list) and the
 * invitations per activity (ftf_act_yaoq_list). The tables are created from the sql_* strings.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "ftf.db";
	private static final int DB_VERSION = 1;

	private Context mContext;

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// One execSQL call per table, as execSQL runs a single statement.
		db.execSQL(mContext.getString(R.string.sql_create_usertable));
		db.execSQL(mContext.getString(R.string.sql_phone_list));
		db.execSQL(mContext.getString(R.string.sql_act_yaoq_list));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// the statements only create tables that are missing, so the data stays
		onCreate(db);
	}

}
