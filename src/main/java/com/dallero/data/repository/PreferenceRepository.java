/*
 * Stores string preferences as key, value and type rows in the "preferences" table of the shared
 * database. A key may hold one row or, when updates are not requested, several rows, which
 * getPreferences lists with the highest PrefId first. Every call opens and closes the database
 * while holding DorsalorApplication.LockDB.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class PreferenceRepository {
    private Context m_Context;
    public static String Database = "dorsalor.db";

    public PreferenceRepository(Context context) {
        m_Context = context;
    }

    /**
     * The pattern is "%" plus the key, so it removes every key that ends with the given text; for
     * key "_color", both "bg_color" and "_color" go, while "color_bg" stays.
     */
    public void deletePreferencesLike(String key)
    {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            try {
                Utils.log("Preference deleted like " + db.delete("preferences", "PrefKey like ?", new String[] { "%" + key }));
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }
    
    public void deletePreference(String key)
    {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            try {
                db.delete("preferences", "PrefKey=?", new String[] { String.valueOf(key) });
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }
    
    /**
     * Removes every preference except the row whose key equals PREF_KEY_DB_VERSION, so the stored
     * database version survives a reset.
     */
    public void deleteAllPreference() 
    {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            try {
                db.delete("preferences", "PrefKey !='" + GlobalConstants.PREF_KEY_DB_VERSION + "'", null);
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }
    
    /**
     * The return value means different things by path: an insert returns the new row id, or -1 on
     * failure, while an update returns the number of rows changed. For example, updating a key
     * stored in two rows returns 2.
     */
    public int addPreference(String key, String value, int type, boolean updateExisting) 
    {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            int id = 0;
            
            try {
                // When updateExisting is false, found stays false and the row is always inserted,
                // even if the key already exists.
                boolean found = updateExisting;
                Cursor cursor = null;
                
                if (updateExisting) {
                    cursor = db.query("preferences", new String[] { "PrefKey" }, "PrefKey=?", new String[] { String.valueOf(key) }, null, null, null);
                    found = cursor.moveToFirst();
                    // Closed right after the lookup, since only the existence check needs it.
                    cursor.close();
                }
                
                ContentValues values = new ContentValues();
                values.put("PrefKey", key);
                values.put("PrefValue", value);
                values.put("PrefType", type);
                
                if (!found) {
                    id = (int)db.insert("preferences", null, values);
                } else {
                    // Updates every row with this key, so duplicates left by earlier inserts all
                    // receive the new value and type.
                    id = db.update("preferences", values, "PrefKey = ?", new String[] { String.valueOf(key) });
                }
            } finally {
                if (db != null)
                    db.close();
            }
            return id;
        }
    }
    
    /**
     * Returns null rather than an empty list when the key has no rows, so callers must check for
     * null before iterating.
     */
    public ArrayList<String> getPreferences(String key)
    {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;
            ArrayList<String> collection = null;
                
            try {
                // Ordering by PrefId descending puts the row with the highest PrefId first.
                cursor = db.query("preferences", new String[] {"PrefValue"}, "PrefKey = ?", new String[] { String.valueOf(key) }, null, null, "PrefId desc");
                boolean current = cursor.moveToFirst();
                
                if (current)
                    collection = new ArrayList<String>();
                
                while (current) {
                    collection.add(cursor.getString(0));
                    current = cursor.moveToNext();
                }
    
                return collection;
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
    }
    
    /**
     * Reads only the first matching row and applies no ORDER BY, so when a key has several rows
     * the query does not fix which value comes back; it returns null when there are none.
     */
    public String getPreference(String key) {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;
            String value = null;
                
            try {
                cursor = db.query("preferences", new String[] {"PrefValue"}, "PrefKey = ?", new String[] { String.valueOf(key) }, null, null, null);
                
                if (cursor.moveToFirst())
                    value = cursor.getString(0);
    
                return value;
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
    }
}
