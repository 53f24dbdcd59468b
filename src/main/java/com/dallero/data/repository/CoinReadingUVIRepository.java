/*
 * Stores UV index readings per user in the "coin_reading_uvi" table, each with the UV value, a
 * coin-side time and a RealTime in milliseconds. Reading also prunes: getCoinReadings first
 * deletes the user's readings from before today, then returns the rest sorted by RealTime. Each
 * method holds the lock string around its own open, write or query, and close.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.coin.CoinReadingUVI;
import com.dallero.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class CoinReadingUVIRepository {

	
	private String m_TableName = "coin_reading_uvi";
	private String m_Database;
	private Context m_Context; 
	private String m_LockDB;
	

	public CoinReadingUVIRepository(String database, Context context, String lockDb) {
		m_Database = database;
		m_Context = context; 
		m_LockDB = lockDb;
	}


	
	public void deleteCoinReadings(String userUUID) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
				m_Database, Context.MODE_PRIVATE, null);

			try {
				int nCount = db.delete(m_TableName, "UserUUID = ?", new String[] { String.valueOf(userUUID) });
			Utils.log("Deleted Coin Readings " + nCount);
			} finally {
				db.close();
			}
		}
	}
	
	public ArrayList<CoinReadingUVI> getCoinReadings(String userUuid) {
		synchronized (m_LockDB) {
			ArrayList<CoinReadingUVI> coinReadings = new ArrayList<CoinReadingUVI>();

			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
					Context.MODE_PRIVATE, null);

			Cursor cursor = null;

			try {
				// Drop readings taken before today
				Calendar calendar = Calendar.getInstance();
				// Milliseconds keep their current value, so the cutoff lands in the last second of
				// yesterday; for example, a call at 10:15:30.250 on the 5th gives the 4th at
				// 23:59:59.250.
				calendar.add(Calendar.DATE, -1);
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);

				// The cutoff goes into the where clause as a number and the user as a bound
				// argument. Only this user's older rows are removed, and this runs on every read.
				db.delete(m_TableName, "UserUUID = ? and RealTime <= " + calendar.getTimeInMillis(), new String[] { String.valueOf(userUuid) });
				// The row id column fills LocalCoinReadingUVIId; ordering by RealTime puts the
				// oldest reading first.
				cursor = db.query(m_TableName, new String[] {
						"CreadingUviId,Uvi,CoinTime,RealTime,UserUUID" }, "UserUUID = ?", new String[] { String.valueOf(userUuid) },
						null, null, "RealTime");

			for (boolean isNext = cursor.moveToFirst(); isNext; isNext = cursor
					.moveToNext()) {
				CoinReadingUVI reading = new CoinReadingUVI();

				reading.LocalCoinReadingUVIId = cursor.getInt(0);
				reading.Uvi = cursor.getDouble(1);
				
				// CoinTime is read as an int and RealTime as a long.
				reading.CoinTime = cursor.getInt(2);
				reading.RealTime = cursor.getLong(3);
				reading.UserUUID = cursor.getString((4));
				
				coinReadings.add(reading);
			}
	
	
			} finally {
		if (cursor != null)
			cursor.close();
		if (db != null)
			db.close();
			}
			return coinReadings;
		}
	}




	public void addCoinReading(CoinReadingUVI reading) {
		synchronized (m_LockDB) {
		// Java monitors are reentrant, so entering the same lock again in the same thread does not
		// wait.
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
				
				try {
					ContentValues values = new ContentValues();
					values.put("CoinTime", reading.CoinTime);
					values.put("RealTime", reading.RealTime);
					values.put("Uvi", reading.Uvi);
					values.put("UserUUID", reading.UserUUID);
					
					// No id column is set; the returned row id, -1 on failure, is only logged and
					// is not copied back into reading.
					int id = (int) db.insert(m_TableName, null, values);
					
					Utils.log("Added Coin Reading ID " + id + " " + reading.CoinTime + " " + reading.Uvi + " " + reading.UserUUID);
				} finally {
					if (db != null)
						db.close();
					}
				}
			}
	}

}
