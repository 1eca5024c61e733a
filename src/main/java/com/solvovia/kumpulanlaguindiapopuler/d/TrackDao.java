/*
 * Reads and writes rows of the track table as Episode objects. A caller constructs it with a
 * Context, calls open() to get a writable database, runs queries and updates, then calls close();
 * every method but close uses the database field, which stays null until open() runs. Updates and
 * lookups match rows on the download URL column, while the local path column carries the UNIQUE
 * constraint. Query results pass through readTracks or hasRow, and both close their cursor.
 */
package com.solvovia.kumpulanlaguindiapopuler.d;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvovia.kumpulanlaguindiapopuler.models.Episode;

import java.util.ArrayList;

public class TrackDao {
	/**
	 * Column and table names shared with DatabaseHelper's CREATE statement; changing one here
	 * renames it in the schema and in every query at once.
	 */
	public static String idColumn = "_id";
	public static String titleColumn = "_title";
	public static String contentColumn = "_content";
	public static String authorColumn = "_author";
	public static String pathColumn = "_path";
	public static String bookmarkColumn = "_bookmark";
	public static String tableName = "_track";
	public static String durationColumn = "_duration";
	public static String sizeColumn = "_size";
	public static String downloadPathColumn = "_download_path";
	public static String downloadedColumn = "_downloaded";
	
	
	
	/**
	 * Both are set by open(); until then database is null.
	 */
	DatabaseHelper dbHelper;
	SQLiteDatabase database;
	ContentResolver resolver;
	Context context;

	public TrackDao(Context context) {
		this.context = context;
		this.resolver = context.getContentResolver();
	}

	/**
	 * Leaves context and resolver null, and open() hands this null context to DatabaseHelper.
	 */
	public TrackDao() {
	}

	/**
	 * Maps every row to an Episode and closes the cursor. An empty cursor gives an empty list.
	 */
	private ArrayList<Episode> readTracks(Cursor cursor) {
		ArrayList<Episode> tracks = new ArrayList<Episode>();
		if (cursor.moveToFirst() && cursor != null) {
			do {
				Episode track = new Episode();
				track.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
				track.setArtist(cursor.getString(cursor
						.getColumnIndex(authorColumn)));
				track.setTitle(cursor.getString(cursor
						.getColumnIndex(titleColumn)));
				
				track.setLocalPath(cursor.getString(cursor.getColumnIndex(pathColumn)));
				track.setDuration(cursor.getString(cursor
						.getColumnIndex(durationColumn)));
				track.setSize(cursor.getString(cursor
						.getColumnIndex(sizeColumn)));
				
				track.setUrl(cursor.getString(cursor
						.getColumnIndex(downloadPathColumn)));
				
				track.setState(cursor.getInt(cursor.getColumnIndex(downloadedColumn)));
				// The bookmark column is read into progress, and getBookmarkedTracks filters the
				// same integer with =1, so it serves as both a progress value and the bookmark
				// flag.
				track.setProgress(cursor.getInt(cursor.getColumnIndex(bookmarkColumn)));
				track.setThumbnailUrl(cursor.getString(cursor.getColumnIndex(contentColumn)));
				tracks.add(track);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return tracks;
	}

	/**
	 * Whether the query found a row; the cursor is closed either way.
	 */
	private boolean hasRow(Cursor cursor) {
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, for example on a path that already
	 * exists. _id is left out so SQLite assigns it. Content holds the lyrics page name
	 * (thumbnailUrl).
	 */
	public Long insertTrack(Episode track) {
		ContentValues values = new ContentValues();
		values.put(titleColumn, track.getTitle());
		values.put(authorColumn, track.getArtist());
		values.put(bookmarkColumn, track.getProgress());
		values.put(durationColumn, track.getDuration());
		values.put(sizeColumn, track.getSize());
		values.put(downloadPathColumn, track.getUrl());
		values.put(pathColumn, track.getLocalPath());
		values.put(downloadedColumn, track.getState());
		values.put(contentColumn, track.getThumbnailUrl());
		return database.insert(tableName, null, values);
	}

	/**
	 * Must run before any other method. Each call builds a new helper, and on the first open
	 * DatabaseHelper.onCreate creates the table.
	 */
	public void open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Sets _bookmark on every row whose download URL matches. A null URL is skipped without
	 * touching the database. For example, updateBookmark(1, url) makes that row appear in
	 * getBookmarkedTracks.
	 */
	public void updateBookmark(int bookmark, String download_path) {
		if (download_path != null) {
			ContentValues values = new ContentValues();
			values.put(bookmarkColumn, bookmark);
			database.update(tableName, values, downloadPathColumn + "=?",
					new String[] { download_path });
		}
	}

	/**
	 * Overwrites every column except _id and _content on rows matched by download_path, and
	 * ignores null or empty paths. Because the download URL column is written from track.getUrl(),
	 * the row's key moves to that URL when it differs from download_path.
	 */
	public void updateTrack(Episode track, String download_path) {
		if (download_path != null && !download_path.isEmpty()) {
			ContentValues values = new ContentValues();
			values.put(authorColumn, track.getArtist());
			values.put(bookmarkColumn, track.getProgress());
			values.put(durationColumn, track.getDuration());
			values.put(downloadPathColumn, track.getUrl());
			values.put(pathColumn, track.getLocalPath());
			values.put(sizeColumn, track.getSize());
			values.put(titleColumn, track.getTitle());
			values.put(downloadedColumn, track.getState());
			database.update(tableName, values, downloadPathColumn + "=?",
					new String[] { download_path });
		}
	}

	/**
	 * True when at least one row has this download URL.
	 */
	public boolean hasTrack(String download_path) {
		String req = "SELECT * FROM " + tableName + " WHERE "
				+ downloadPathColumn + "=?";
		Cursor cursor = database.rawQuery(req, new String[] { String.valueOf(download_path) });
		return hasRow(cursor);
	}

	public boolean hasDownloadState(String download_path, int state) {
		// state is an int, so concatenation yields a plain number such as _downloaded=1, while the
		// path stays a bound argument.
		String req = "SELECT * FROM " + tableName + " WHERE "
				+ downloadedColumn + "=" + state + " AND " + downloadPathColumn
				+ "=?";
		Cursor cursor = database.rawQuery(req, new String[] { String.valueOf(download_path) });
		return hasRow(cursor);
	}

	/**
	 * Expects a matching row. With none, readTracks returns an empty list and get(0) throws
	 * IndexOutOfBoundsException, so hasTrack can confirm the row first.
	 */
	public Episode getTrack(String download_path) {
		String req = "SELECT * FROM " + tableName + " WHERE "
				+ downloadPathColumn + "=?";
		Cursor cursor = database.rawQuery(req, new String[] { String.valueOf(download_path) });
		ArrayList<Episode> tracks = readTracks(cursor);
		return tracks.get(0);
	}

	/**
	 * Returns only rows whose _bookmark is exactly 1, newest _id first. A row holding any other
	 * progress value is left out.
	 */
	public ArrayList<Episode> getBookmarkedTracks() {
		String req = "SELECT * FROM " + tableName + " WHERE " + bookmarkColumn
				+ "=1 ORDER BY " + idColumn + " DESC";
		Cursor cursor = database.rawQuery(req, null);
		return readTracks(cursor);
	}

	/**
	 * Keyed by track.getUrl(). Writes only the download state and local path, and leaves the rest
	 * of the row as it was.
	 */
	public void updateDownload(Episode track) {
		if (track.getUrl() != null) {
			ContentValues values = new ContentValues();
			values.put(downloadedColumn, track.getState());
			values.put(pathColumn, track.getLocalPath());
			database.update(tableName, values, downloadPathColumn + "=?",
					new String[] { track.getUrl() });
		}
	}

	public boolean hasBookmarkState(String download_path, int state) {
		String req = "SELECT * FROM " + tableName + " WHERE " + bookmarkColumn
				+ "=" + state + " AND " + downloadPathColumn + "=?";
		Cursor cursor = database.rawQuery(req, new String[] { String.valueOf(download_path) });
		return hasRow(cursor);
	}

	/**
	 * Same as getBookmarkedTracks but filters on _downloaded = 1, again newest first.
	 */
	public ArrayList<Episode> getDownloadedTracks() {
		String req = "SELECT * FROM " + tableName + " WHERE "
				+ downloadedColumn + "=1 ORDER BY " + idColumn + " DESC";
		Cursor cursor = database.rawQuery(req, null);
		return readTracks(cursor);
	}

	/**
	 * Does nothing when open() was never called.
	 */
	public void close() {
		if (database != null) {
			database.close();
		}
	}

}
