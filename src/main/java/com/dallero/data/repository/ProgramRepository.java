/*
 * Stores and reads one program record in the program table of an app-private SQLite database. Each
 * method opens the database by name, does one query, insert or delete on that table, and closes it
 * again. All of this happens inside a block synchronized on the lock object given to the
 * constructor, so code that shares that object never touches the database at the same time.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.program.ProgramData;
import com.dallero.utils.Utils;

public class ProgramRepository {

    private Context m_Context;
    private String m_Database;
    /**
     * Monitor for every database method; repositories built with the same object take turns on the
     * same database file.
     */
    private String m_LockDB;
    private String m_TableName;

    public ProgramRepository(String _databaseName, Context _mContext, String _lockDB) {
        m_TableName = "program";
        m_Database = _databaseName;
        m_Context = _mContext;
        m_LockDB = _lockDB;
    }

    public ProgramData getProgram() {
        synchronized (m_LockDB) {
            Cursor oCursor = null;
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            ProgramData oData = null;
            try {
                // The column array holds one string, placed as-is into the SELECT list, so cursor
                // indexes 0 to 7 follow its order; only the first row is read, and an empty table
                // leaves oData null.
                oCursor = db.query(m_TableName, new String[] { "ProgramId, LastModified, AdsThrottle, Language, LogInScreenLogo, LogoPoweredBy, LogoWatch, WebSiteURL" }, null, null, null, null, null);
                if (oCursor.moveToFirst()) {
                    oData = new ProgramData();
                    oData.ProgramId = oCursor.getString(0);
                    oData.LastModified = oCursor.getString(1);
                    oData.AdsThrottle = oCursor.getInt(2);
                    oData.Language = oCursor.getString(3);
                    oData.LogInScreenLogo = oCursor.getString(4);
                    oData.LogoPoweredBy = oCursor.getString(5);
                    oData.LogoWatch = oCursor.getString(6);
                    oData.WebSiteURL = oCursor.getString(7);
                }
            } catch (Exception e) {
                // Any query failure is logged and swallowed, so callers get null both for an empty
                // table and for an error.
                Utils.log(e.getMessage());
            } finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return oData;
        }
    }

    public void addProgram(ProgramData program) {
        synchronized (m_LockDB) {
            SQLiteDatabase db = null;
            try {
                db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
                ContentValues values = new ContentValues();
                values.put("ProgramId", program.ProgramId);
                values.put("Language", program.Language);
                values.put("AdsThrottle", program.AdsThrottle);
                values.put("LastModified", program.LastModified);
                values.put("LogInScreenLogo", program.LogInScreenLogo);
                values.put("LogoPoweredBy", program.LogoPoweredBy);
                values.put("LogoWatch", program.LogoWatch);
                values.put("WebSiteURL", program.WebSiteURL);
                // insert returns the new row ID, or -1 on failure, and that is what gets logged;
                // an exception thrown here is not caught and reaches the caller, though the
                // finally block still closes db.
                long rowCount = db.insert(m_TableName, null, values);
                Utils.log("Added Program " + (int) rowCount);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    public void deletePrograms() {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            try {
                // A null where clause removes every row, and the return value is the number of
                // rows removed.
                long rowCount = db.delete(m_TableName, null, null);
                Utils.log("Deleted Programs " + (int) rowCount);
            } finally {
                db.close();
            }
        }
    }
}
