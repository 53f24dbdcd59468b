/*
 * Stores ad records in the "ad" table and keeps a record of displayed ads in a separate "ad_shown"
 * table, both in the database file named at construction. Every method holds the lock string while
 * it opens the database, runs one insert, delete or query, and closes it, so no connection
 * outlives a call. Ads are written field by field from AdData and read back per page by a
 * substring match on ShowOnScreen. isAdAlreadyShown and markAdAsShown form a check-then-record
 * pair keyed by AdId.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.program.AdData;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class AdRepository {

	
	private String m_TableName = "ad";
	private String m_Database;
	private Context m_Context;
	/**
	 * Monitor for every method here; callers that pass the same string object to other
	 * repositories serialize those repositories' database access with this one.
	 */
	private String m_LockDB;
	
	
	public AdRepository(String database, Context context, String lockDb) {
		m_Database = database;
		m_Context = context;
		m_LockDB = lockDb;
	}
	
	public void deleteAds() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
					Context.MODE_PRIVATE, null);

			try {
				// A null where clause deletes every ad row; the returned count is only logged.
				int nCount = db.delete(m_TableName, null, null);
				Utils.log("Deleted Ads " + nCount);

			} finally {
				db.close();
			}
		}
	}

	public void addAd(AdData ad) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
					Context.MODE_PRIVATE, null);

			try {

				ContentValues values = new ContentValues();

				values.put("GoToURL", ad.GoToURL);
				values.put("AdId", ad.AdId);
				values.put("AdImageURL", ad.AdImageURL);
				values.put("AdLocation", ad.AdLocation);
				values.put("AdType", ad.AdType);
				values.put("CloseButtonPosition", ad.CloseButtonPosition);
				values.put("CloseOnScreen", ad.CloseOnScreen);
				values.put("ShowOnScreen", ad.ShowOnScreen);
				values.put("ShowUntil", ad.ShowUntil);
				values.put("UseInternalBrowser", ad.UseInternalBrowser);
				values.put("Weight", ad.Weight);

				// insert returns the new row id, or -1 on failure, and the value is only logged.
				int nId = (int) db.insert(m_TableName, null, values);

				Utils.log("Added Ad " + nId);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}
	
	public ArrayList<AdData> getAllAdsForPage (String pageId) {
		synchronized (m_LockDB) {
			ArrayList<AdData> ads = new ArrayList<AdData>();
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			Cursor cursor = null;
			
			try {
				// The one projection string lists all eleven columns, so indexes 0 to 10 below
				// follow its order. The LIKE pattern wraps pageId in %, so any ShowOnScreen
				// containing pageId anywhere matches; for example, pageId "3" also matches
				// "13,30".
				cursor = db.query(m_TableName, 
						new String[] { "AdId, AdType, Weight, AdImageURL, GoToURL, CloseButtonPosition, CloseOnScreen, AdLocation, UseInternalBrowser, ShowUntil, ShowOnScreen" }, "ShowOnScreen like ?", new String[] { "%" + pageId + "%" }, null, null, null);
			
			for ( boolean isNext = cursor.moveToFirst() ; isNext ; isNext = cursor.moveToNext() ) {
				AdData ad = new AdData();
				
 				ad.AdId = cursor.getString(0);
 				ad.AdType = cursor.getString(1);
 				ad.Weight = cursor.getInt(2);
 				ad.AdImageURL = cursor.getString(3);
 				ad.GoToURL = cursor.getString(4);
 				ad.CloseButtonPosition = cursor.getString(5);
 				// Flags are stored as integers, and only the value 1 reads as true.
 				ad.CloseOnScreen = cursor.getInt(6) == 1 ;
 				ad.AdLocation = cursor.getString(7);
 				ad.UseInternalBrowser = cursor.getInt(8) == 1 ;
 				ad.ShowUntil = cursor.getString(9);
 				ad.ShowOnScreen = cursor.getString(10);
 				
 				ads.add(ad);
			}
			}
			catch(Exception ex) {
				Utils.log("Error get ad " + ex.getMessage());
				// Rethrows after logging, so callers see the original exception while finally
				// still closes the cursor and the database.
				throw ex;
			}
			finally {
				if(cursor != null) {
					cursor.close();
				}
				if (db != null)
					db.close();
			}
			
			return ads;
		}
	}
	
	
	public boolean isAdAlreadyShown(String adId) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			Cursor cursor = null;
			
			try {
				cursor = db.query("ad_shown", new String[]{"AdId"}, "AdId = ?", new String[] { String.valueOf(adId) }, null, null, null);
				
				// True when at least one ad_shown row has this AdId.
				return cursor.moveToFirst();
			}
			catch(Exception ex) {
				Utils.log("Error get ad shown " + ex.getMessage());
				throw ex;
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null)
					db.close();
				
			}
		}
	}
	
	
	public void markAdAsShown(String adId) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			try {

				ContentValues values = new ContentValues();

				values.put("AdId", adId);
				
				// Each call adds a new row; the existence check in isAdAlreadyShown treats one row
				// or several the same.
				int nId = (int) db.insert("ad_shown", null, values);

				Utils.log("Added Ad " + nId);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}
}
