/*
 * Keeps per-user time intervals in the "coin_interval" table, each with a start/stop pair, a
 * shadow start/stop pair, a day and a user UUID. Intervals are written from any IInterval through
 * its getters and read back as IntervalData objects, filtered by both day and user.
 * deleteCoinIntervals clears one user's rows across all days. Each method holds the lock string
 * around its own open, query or write, and close.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.coin.IntervalData;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class CoinIntervalRepository {

	private String m_TableName = "coin_interval";
	private String m_Database;
	private Context m_Context;
	private String m_LockDB;
	
	public CoinIntervalRepository(String database, Context context, String lockDb) {
		m_Database = database;
		m_Context = context;
		m_LockDB = lockDb;
	}

	public void deleteCoinIntervals(String userUUID) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
					Context.MODE_PRIVATE, null);

			try {

				// Only this user's rows are removed, on every day; a null userUUID becomes the
				// literal text "null".
				int nCount = db.delete(m_TableName, "UserUUID = ?", new String[] { String.valueOf(userUUID) });
				Utils.log("Deleted Intervals " + nCount);
			} finally {
				db.close();
			}
		}
	}

	public void addCoinInterval(IInterval interval) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
					Context.MODE_PRIVATE, null);

			try {
				ContentValues values = new ContentValues();

				// Start, Stop and the shadow pair are read back with getFloat, so the values
				// stored here come back as floats.
				values.put("Start", interval.getStart());
				values.put("Stop", interval.getStop());
				values.put("ShadowStart", interval.getShadowStart());
				values.put("ShadowStop", interval.getShadowStop());
				values.put("Day", interval.getDay());
				values.put("UserUUID", interval.getUserUUID());

				int id = (int) db.insert(m_TableName, null, values);

				Utils.log("Added Interval " + id);
			} finally {
				if (db != null)
					db.close();
			}
		}
	}
	

	public ArrayList<IInterval> getIntervals(String day, String userUUID) {
		synchronized (m_LockDB) {
			ArrayList<IInterval> intervals = new ArrayList<IInterval>();

			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
					Context.MODE_PRIVATE, null);

			Cursor cursor = null;

			try {
				// Day and user must both match exactly. No order is requested, so the list follows
				// whatever order SQLite returns.
				cursor = db.query(m_TableName, new String[] {
						"Start,Stop,ShadowStart,ShadowStop,Day,UserUUID" },
						"Day=? and UserUUID = ?",
						new String[] { String.valueOf(day), String.valueOf(userUUID) }, null, null, null);

				for (boolean isNext = cursor.moveToFirst(); isNext; isNext = cursor
						.moveToNext()) {
					// Callers receive this concrete class behind the IInterval type, whatever
					// implementation was originally added.
					IntervalData interval = new IntervalData();

					interval.Start = cursor.getFloat(0);
					interval.Stop = cursor.getFloat(1);
					interval.ShadowStart = cursor.getFloat(2);
					interval.ShadowStop = cursor.getFloat(3);
					interval.Day = cursor.getString(4);
					interval.UserUUID = cursor.getString(5);
					
					intervals.add(interval);
				}
			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
			}
			return intervals;
		}
	}
}
