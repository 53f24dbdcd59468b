/*
 * Stores and reads time intervals keyed by a Day string in the "interval" table. Each interval
 * carries a start and stop value plus a second "shadow" start and stop pair, all written and read
 * as floats. Every method is self-contained, so callers need no setup beyond construction and can
 * call them in any order.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.coin.Interval;
import com.dallero.utils.Utils;

import java.util.ArrayList;

/**
 * Each call opens the database, runs one statement and closes it while holding
 * DorsalorApplication.LockDB, so calls from different threads never share an open handle.
 */
public class IntervalRepository {
    /**
     * Only used to open the database by name; the repository holds no connection between calls.
     */
    private Context m_Context;
    /**
     * Also declared separately in PreferenceRepository with the same value, so both repositories
     * open the same database file.
     */
    public static String Database = "dorsalor.db";

    public IntervalRepository(Context context) {
        m_Context = context;
    }

    /**
     * Removes every interval for every day, and logs how many rows SQLite reported deleted.
     */
    public void deleteIntervals() {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            try {
                Utils.log("Deleted Intervals " + db.delete("interval", null, null));
            } finally {
                db.close();
            }
        }
    }
    
    /**
     * String.valueOf on a null day yields the text "null", so a null argument matches only rows
     * whose Day is literally that text.
     */
    public void deleteIntervals(String day) {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            try {
                Utils.log("Deleted Intervals " + db.delete("interval", "Day = ?", new String[] { String.valueOf(day) }) + " " + day);
            } finally {
                db.close();
            }
        }
    }
    
    /**
     * Always inserts a new row without checking for an existing one, so calling it twice with the
     * same day leaves two intervals for that day.
     */
    public void addInterval(float start, float stop, float shadowStart, float shadowStop, String day) {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            try {
                ContentValues values = new ContentValues();
                values.put("Start", start);
                values.put("Stop", stop);
                values.put("ShadowStart", shadowStart);
                values.put("ShadowStop", shadowStop);
                values.put("Day", day);
                // SQLiteDatabase.insert returns -1 when the row could not be added, so a logged id
                // of -1 means the insert failed.
                int id = (int)db.insert("interval", null, values);
                Utils.log("Added Interval " + id + " " + day);
            } finally {
                db.close();
            }
        }
    }
    
    /**
     * Returns an empty list, never null, when the day has no intervals.
     */
    public ArrayList<Interval> getIntervals(String day) {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;
            ArrayList<Interval> collection = new ArrayList<Interval>();
                
            try {
                // The column list is a single comma-joined string, so the cursor columns follow
                // its order: 0 Start, 1 Stop, 2 Day, 3 ShadowStart, 4 ShadowStop, which the
                // getters below rely on.
                cursor = db.query("interval", new String[] {"Start, Stop, Day, ShadowStart, ShadowStop"}, "Day = ?", new String[] { String.valueOf(day) }, null, null, null);
                
                for (boolean current = cursor.moveToFirst(); current; current = cursor.moveToNext()) {
                    Interval interval = new Interval();
                    interval.Start = cursor.getFloat(0);
                    interval.Stop = cursor.getFloat(1);
                    interval.Day = cursor.getString(2);
                    interval.ShadowStart = cursor.getFloat(3);
                    interval.ShadowStop = cursor.getFloat(4);
                    
                    collection.add(interval);
                }
    
                return collection;
            } finally {
                if (cursor != null)
                    cursor.close();
                db.close();
            }
        }
    }
    
    /**
     * Returns null when the table is empty.
     */
    public Interval getLatestInterval() {
        synchronized (DorsalorApplication.LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;
            Interval interval = null;
                
            try {
                // Sorting by Day as text picks the row whose Day sorts highest; if several rows
                // share that day, the query does not fix which of them comes first.
                cursor = db.query("interval", new String[] {"Start, Stop, Day, ShadowStart, ShadowStop"}, null, null, null, null, "Day desc");
                
                if (cursor.moveToFirst()) {
                    interval = new Interval();
                    interval.Start = cursor.getFloat(0);
                    interval.Stop = cursor.getFloat(1);
                    interval.Day = cursor.getString(2);
                    interval.ShadowStart = cursor.getFloat(3);
                    interval.ShadowStop = cursor.getFloat(4);
                }
                return interval;
            } finally {
                if (cursor != null)
                   cursor.close();
                db.close();
            }
        }
    }
}
