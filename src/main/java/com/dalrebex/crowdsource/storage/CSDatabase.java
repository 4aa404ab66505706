/*
 * Stores pending publications in one SQLite table keyed by request id, with the time each was
 * added. open must be called first: it sets the database that every other method uses. getOlderIDs
 * and getEntry together let a caller find old entries and read them back.
 */
package com.dalrebex.crowdsource.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrebex.crowdsource.core.CSEntry;
import com.dalrebex.crowdsource.core.GoFlowPersistency;

import java.util.ArrayList;
import java.util.List;

/**
 * The data waiting to be published, kept in the application's SQLite database.
 */
public class CSDatabase extends SQLiteOpenHelper implements GoFlowPersistency {

	private static final String DB_NAME = "goflow_pending.db";
	private static final String TABLE = "pending";

	private SQLiteDatabase db;

	public CSDatabase(Context context) {
		// Schema version 1; onUpgrade does nothing, so a higher version would keep the old table.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uid is the primary key, so one row per request id.
		db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT PRIMARY KEY, channel TEXT, topic TEXT, content TEXT, added INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		// Until this runs, db is null.
		db = getWritableDatabase();
	}

	@Override
	public void addEntry(String id, String channel, String topic, String content) {
		ContentValues values = new ContentValues();
		values.put("uid", id);
		values.put("channel", channel);
		values.put("topic", topic);
		values.put("content", content);
		// The insert time is what getOlderIDs compares against.
		values.put("added", System.currentTimeMillis());
		// A second add with the same id replaces the row and resets its added time.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public void delEntry(String id) {
		db.delete(TABLE, "uid = ?", new String[] { id });
	}

	@Override
	public String[] getOlderIDs(long time) {
		List<String> ids = new ArrayList<String>();
		// Strictly older than time, oldest first; e.g. rows added at 100 and 200 with time 200
		// give only the first.
		Cursor cursor = db.query(TABLE, new String[] { "uid" }, "added < ?", new String[] { String.valueOf(time) }, null, null, "added");
		try {
			while (cursor.moveToNext())
				ids.add(cursor.getString(0));
		} finally {
			cursor.close();
		}
		return ids.toArray(new String[0]);
	}

	@Override
	public CSEntry getEntry(String id) {
		Cursor cursor = db.query(TABLE, new String[] { "uid", "channel", "topic", "content" }, "uid = ?", new String[] { id }, null, null, null);
		try {
			// No row with this id yields null.
			if (!cursor.moveToFirst())
				return null;
			return new CSEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
		} finally {
			cursor.close();
		}
	}
}
