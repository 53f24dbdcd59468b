/*
 * Keeps a record of downloaded media in the "media" table and stores the files themselves in one
 * folder. Files are written by saveFile, and addMediaFile then records the name, container,
 * modification stamp and local path. fileExists compares the stored Modified value with a new one
 * to tell whether a file must be fetched again. Database work is serialized by locking on the
 * lockDb object given to the constructor, while the folder-only methods run without that lock.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.program.MediaData;
import com.dallero.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MediaRepository {
    private Context m_Context;
    private String m_Database;
    private String m_MediaRepositoryLocation;
    /**
     * Used only as a monitor; every method that touches the database synchronizes on this object,
     * so it must be the same instance other repositories lock on for their calls to be serialized
     * against these.
     */
    private String m_LockDB;

    public MediaRepository(String database, Context context,  String lockDb, String mediaRepository) {
        m_Database = database;
        m_Context = context;
        m_LockDB = lockDb;
        m_MediaRepositoryLocation = mediaRepository;
    }

    /**
     * Deletes every entry directly inside the media folder but leaves the media table untouched,
     * so rows can still point at files that no longer exist. Failures of File.delete are ignored,
     * and a subfolder that is not empty is not removed.
     */
    public void deleteAllProgramFiles()
    {
        File folder = new File(m_MediaRepositoryLocation);

        File[] files = folder.listFiles();

        // the folder does not exist before the first file is saved
        if (files == null)
            return;

        for (int i = 0; i < files.length; i++) {

            Utils.log("Deleting file " + files[i].getAbsolutePath());

            files[i].delete();

        }
    }

    /**
     * A row counts as present only when name, container and Modified all match as text, so a newer
     * Modified value reports false even though an older row for the same file exists.
     */
    public boolean fileExists(MediaData file)
    {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;

            try {
                cursor = db.query("media", new String[] {"MediaName"}, "MediaName=? and ContainerId=? and Modified = ?", new String[] {
                        String.valueOf(file.MediaName), String.valueOf(file.ContainerId), String.valueOf(file.Modified)
                }, null, null, null);
                return cursor.moveToFirst();
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Removes the row matching name and container, then deletes the local file at MediaUrl; the
     * file is deleted even if no row matched.
     */
    public void deleteMediaFile(MediaData file)
    {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            try {
                Utils.log("Deleted " + db.delete("media", "MediaName=? and ContainerId=?", new String[] {
                        String.valueOf(file.MediaName), String.valueOf(file.ContainerId)
                }));

                Utils.log("Delete local file " + file.MediaUrl);
                File f = new File(file.MediaUrl);
                f.delete();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Deleting any row with the same name and container before inserting keeps one row per name
     * and container pair, so re-adding a file replaces its old record instead of duplicating it.
     */
    public void addMediaFile(MediaData file)
    {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            try {
                Utils.log("Deleted " + db.delete("media", "MediaName=? and ContainerId=?", new String[] {
                        String.valueOf(file.MediaName), String.valueOf(file.ContainerId)
                }));

                ContentValues values = new ContentValues();
                values.put("MediaName", file.MediaName);
                values.put("MediaUrl", file.MediaUrl);
                values.put("ContainerId", file.ContainerId);
                values.put("ContainerType", file.ContainerType);
                values.put("Modified", file.Modified);
                long id = db.insert("media", null, values);
                Utils.log("Added Media " + (int) id);
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Returns an empty list when the container has no media.
     */
    public ArrayList<MediaData> getMediaFilesForContentId(String containerId)
    {
        synchronized (m_LockDB) {
            ArrayList<MediaData> menuItems = new ArrayList<MediaData>();
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;

            try {
                cursor = db.query("media", new String[] {
                        "MediaName, MediaUrl, Modified, ContainerId, ContainerType"
                }, "ContainerId=?", new String[] { String.valueOf(containerId) }, null, null, null);

                for (boolean current = cursor.moveToFirst(); current; current = cursor.moveToNext()) {
                    menuItems.add(populateMediaFromCursor(cursor));
                }

                return menuItems;
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
    }

    public ArrayList<MediaData> getMediaFiles()
    {
        synchronized (m_LockDB) {
            ArrayList<MediaData> menuItems = new ArrayList<MediaData>();
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;

            try {
                cursor = db.query("media", new String[] {
                        "MediaName, MediaUrl, Modified, ContainerId, ContainerType"
                }, null, null, null, null, null);

                for (boolean current = cursor.moveToFirst(); current; current = cursor.moveToNext()) {
                    menuItems.add(populateMediaFromCursor(cursor));
                }

                return menuItems;
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Column indexes match the order of the column string used in both list queries: 0 MediaName,
     * 1 MediaUrl, 2 Modified, 3 ContainerId, 4 ContainerType.
     */
    private MediaData populateMediaFromCursor(Cursor cursor)
    {
        MediaData mediaData = new MediaData();
        mediaData.MediaName = cursor.getString(0);
        mediaData.MediaUrl = cursor.getString(1);
        mediaData.Modified = cursor.getString(2);
        mediaData.ContainerId = cursor.getString(3);
        mediaData.ContainerType = cursor.getString(4);
        return mediaData;
    }

    /**
     * Writes the bytes to the media folder under mediaName and returns the file's absolute path;
     * it does not touch the database.
     */
    public String saveFile(String mediaName, byte[] file) throws Exception
    {
        File dir = new File(m_MediaRepositoryLocation);
        // mkdir creates only the last folder level, so the parent of the media location must
        // already exist.
        if (!dir.exists()) dir.mkdir();

        File f = new File(m_MediaRepositoryLocation, mediaName);

        Utils.log("Creating or overriding file " + f.getAbsolutePath());

        // FileOutputStream truncates an existing file, so saving the same name twice leaves only
        // the second content.
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(file);
            out.flush();
        } finally {
            out.close();
        }

        return f.getAbsolutePath();
    }
}
