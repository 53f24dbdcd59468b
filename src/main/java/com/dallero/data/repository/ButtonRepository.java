/*
 * Persists navigation buttons in the "button" table of the database file given at construction,
 * one row per ButtonData. Buttons are loaded per page by exact match on LocatedOnPageId, added one
 * at a time, and all cleared at once by deleteButtons. Each call holds the lock string while it
 * opens, uses and closes its own connection.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.program.ButtonData;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class ButtonRepository {

	private String m_TableName = "button";
	private String m_Database;
	private Context m_Context;
	private String m_LockDB;
	
	public ButtonRepository(String database, Context context, String lockDb) {
		m_Database = database;
		m_Context = context;
		
		m_LockDB = lockDb;
	}
	
	public ArrayList<ButtonData> getButtonsForPage(String pageId) {
		
		synchronized (m_LockDB) {
		ArrayList<ButtonData> buttons = new ArrayList<ButtonData>();
		SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
				Context.MODE_PRIVATE, null);

		Cursor cursor = null;
		
		try {
			// The projection is one comma-separated string, so indexes 0 to 4 follow its column
			// order. String.valueOf turns a null pageId into the text "null", which matches only
			// that literal.
			cursor = db.query(m_TableName, new String[]{"ButtonText,ButtonType,ContentId,LocatedOnPageId,ShowBackButton"}, "LocatedOnPageId=?", new String[] { String.valueOf(pageId) },
					null, null, null);

			for (boolean isNext = cursor.moveToFirst(); isNext; isNext = cursor
					.moveToNext()) {
				ButtonData button = new ButtonData();

				button.ButtonText = cursor.getString(0);
				button.ButtonType = cursor.getString(1);
				button.ContentId = cursor.getString(2);
				button.LocatedOnPageId = cursor.getString(3);
				// ShowBackButton makes a round trip through an integer: addButton writes 1 or 0,
				// and only 1 reads back as true.
				button.ShowBackButton =cursor.getInt(4) == 1;
				
				
				buttons.add(button);
			}
		}
		finally {
			if (cursor != null){
				cursor.close();
			}
			if(db != null)
			db.close();
		}
		return buttons;
		}
	}
	
	public void deleteButtons() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
					Context.MODE_PRIVATE, null);

			try {
				// With no where clause, every button row goes, whatever page it belongs to.
				int nCount = db.delete(m_TableName, null, null);
				Utils.log("Deleted Buttons " + nCount);

			} finally {
				db.close();
			}
		}
	}

	public void addButton(ButtonData button) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database,
					Context.MODE_PRIVATE, null);

			try {

				ContentValues values = new ContentValues();

				values.put("ButtonText", button.ButtonText);
				values.put("ButtonType", button.ButtonType);
				values.put("ContentId", button.ContentId);
				values.put("LocatedOnPageId", button.LocatedOnPageId);
				values.put("ShowBackButton", button.ShowBackButton ? 1 : 0);

				// The returned row id, -1 on failure, is only logged.
				int nId = (int) db.insert(m_TableName, null, values);

				Utils.log("Added Button " + nId);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}
}
