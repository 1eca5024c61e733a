/*
 * Creates the SQLite schema for the single track table, taking every column name from TrackDao's
 * static fields so the schema and the queries stay in step. The database name and version 1 are
 * fixed in the constructor; raising the version runs onUpgrade, which drops the table, and every
 * stored track with it, before rebuilding it.
 */
package com.solvovia.kumpulanlaguindiapopuler.d;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	Context context;

	public DatabaseHelper(Context context) {
		super(context, "multilpodcast_player", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String tableName = TrackDao.tableName;

		// _id as INTEGER PRIMARY KEY lets SQLite assign ids, while _path is UNIQUE, so a second
		// row with the same local path is rejected.
		db.execSQL("CREATE  TABLE " + tableName + "("
				+ TrackDao.idColumn + " INTEGER PRIMARY KEY,"
				+ TrackDao.authorColumn + " TEXT,"
				+ TrackDao.titleColumn + " TEXT, "
				+ TrackDao.pathColumn + " TEXT UNIQUE, "
				+ TrackDao.bookmarkColumn + " INTEGER, "
				+ TrackDao.durationColumn + " TEXT, "
				+ TrackDao.sizeColumn + " TEXT," 
				+ TrackDao.contentColumn + " TEXT, "
				+ TrackDao.downloadPathColumn + " TEXT, "
				+ TrackDao.downloadedColumn + " INTEGER)"
				);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TrackDao.tableName);

		// Create tables again
		onCreate(db);
	}
}
