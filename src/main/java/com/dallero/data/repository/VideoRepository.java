/*
 * Stores video entries in a table named video, inside a database whose file name and lock object
 * are supplied by the caller. The methods can clear the table, insert one entry, or list the
 * entries flagged for advice, sorted by AdviceSortOrder and then Title. Each call opens and closes
 * its own connection while synchronized on the given lock.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.program.VideoData;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class VideoRepository {

    private String m_TableName = "video";

    private String m_Database = "";
    private Context m_Context = null;

    /**
     * Synchronization uses object identity. Callers that share a database must pass the same
     * String instance so their calls exclude one another.
     */
    private String m_LockDB = "";

    public VideoRepository(String database, Context context, String lock) {
        super();
        m_Database = database;
        m_Context = context;

        m_LockDB = lock;
    }

    /**
     * Removes every video row.
     */
    public void deleteVideos() {
        synchronized (m_LockDB)
        {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            try{
                int deletedCount = db.delete(m_TableName, null, null);
                Utils.log("Deleted Videos " + deletedCount);
            }
            finally {
                db.close();
            }
        }
    }

    public void addVideo(VideoData data) {
        synchronized (m_LockDB)
        {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            try
            {
                ContentValues val = new ContentValues();
                val.put("VideoId", data.VideoId);
                val.put("AdviceSortOrder", data.AdviceSortOrder);
                val.put("AnalyticsTitle", data.AnalyticsTitle);
                // The boolean is stored as 1 or 0, which is the form getVideosForAdvice filters
                // on.
                val.put("ShowOnAdvice", data.ShowOnAdvice ? 1 : 0);
                val.put("Title", data.Title);
                val.put("VideoURL", data.VideoURL);

                // insert yields -1 on failure, and that value is only logged.
                int id = (int)db.insert(m_TableName, null, val);
                Utils.log("Added Video " + id);
            }
            finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Returns only rows with ShowOnAdvice equal to 1, ordered by AdviceSortOrder with Title
     * breaking ties. Returns an empty list when none match.
     */
    public ArrayList<VideoData> getVideosForAdvice()
    {
        synchronized (m_LockDB)
        {
            ArrayList<VideoData> result = new ArrayList<VideoData>();
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            Cursor c = null;

            try
            {
               c = db.query(m_TableName,
                        new String[] {
                                "VideoId, Title, AnalyticsTitle, AdviceSortOrder, VideoURL, ShowOnAdvice"
                        }, "ShowOnAdvice=1", null, null, null, "AdviceSortOrder, Title");

                for (boolean found = c.moveToFirst(); found; found = c.moveToNext()) {
                    VideoData rec = new VideoData();

                    rec.VideoId = c.getString(0);
                    rec.Title = c.getString(1);
                    rec.AnalyticsTitle = c.getString(2);
                    rec.AdviceSortOrder = c.getInt(3);
                    rec.VideoURL = c.getString(4);
                    rec.ShowOnAdvice = (c.getInt(5) == 1);

                    result.add(rec);
                }
            }
            finally {
                if (c != null)
                    c.close();
                if (db != null)
                    db.close();
            }

            return result;
        }
    }
}
