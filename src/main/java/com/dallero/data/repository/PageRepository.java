/*
 * Stores content pages in the "content_page" table. It can return a single page by its id or the
 * pages flagged for advice. Pages are written one row at a time, and deletePages empties the whole
 * table. Both read paths map rows through populatePageFromCursor, so they must keep the same
 * column order.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.program.PageData;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class PageRepository {
    private Context m_Context;
    private String m_Database;
    private String m_TableName = "content_page";
    /**
     * Monitor object for the lock; calls are serialized only with other code that synchronizes on
     * this same instance.
     */
    private String m_LockDB;

    public PageRepository(String database, Context context,  String lockDb) {
        m_Database = database;
        m_Context = context;
        m_LockDB = lockDb;
    }

    public void deletePages()
    {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            try {
                Utils.log("Deleted Pages " + db.delete(m_TableName, null, null));
            } finally {
                db.close();
            }
        }
    }

    /**
     * Each call inserts a new row with no duplicate check. ContentValues binds the boolean
     * ShowOnAdvice as 1 or 0, which is what the advice filter and the read-back comparison expect.
     */
    public void addPage(PageData pageData)
    {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            try {
                ContentValues values = new ContentValues();
                values.put("AdviceSortOrder", pageData.AdviceSortOrder);
                values.put("AnalyticsTitle", pageData.AnalyticsTitle);
                values.put("Language", pageData.Language);
                values.put("PageId", pageData.PageId);
                values.put("ShowOnAdvice", pageData.ShowOnAdvice);
                values.put("TextContent", pageData.TextContent);
                values.put("Title", pageData.Title);

                long id = db.insert(m_TableName, null, values);
                Utils.log("Added Page " + (int) id);
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Returns the first row with this PageId, or null when none exists; if several rows share the
     * id, the query does not fix which one is returned.
     */
    public PageData getPage(String pageId)
    {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;
            PageData page = null;

            try {
                cursor = db.query(m_TableName, new String[]{
                        "PageId, Title, AnalyticsTitle, AdviceSortOrder, TextContent, ShowOnAdvice, Language"
                }, "PageId=?", new String[] { String.valueOf(pageId) }, null, null, null);

                if (cursor.moveToFirst()) {
                    page = populatePageFromCursor(cursor);
                }

                return page;
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
    }

    public ArrayList<PageData> getPagesForAdvice()
    {
        synchronized (m_LockDB) {
            ArrayList<PageData> pages = new ArrayList<PageData>();
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;

            try {
                cursor = db.query(m_TableName, new String[] {
                        "PageId, Title, AnalyticsTitle, AdviceSortOrder, TextContent, ShowOnAdvice, Language"
                }, "ShowOnAdvice=1", null, null, null, "AdviceSortOrder, Title");

                for (boolean current = cursor.moveToFirst(); current; current = cursor.moveToNext()) {
                    pages.add(populatePageFromCursor(cursor));
                }

                return pages;
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Column indexes follow the shared column string: 0 PageId, 1 Title, 2 AnalyticsTitle, 3
     * AdviceSortOrder, 4 TextContent, 5 ShowOnAdvice, 6 Language.
     */
    private PageData populatePageFromCursor(Cursor cursor)
    {
        PageData page = new PageData();
        page.PageId = cursor.getString(0);
        page.Title = cursor.getString(1);
        page.AnalyticsTitle = cursor.getString(2);
        page.AdviceSortOrder = cursor.getInt(3);
        page.TextContent = cursor.getString(4);
        // Any stored value other than 1 reads back as false.
        page.ShowOnAdvice = cursor.getInt(5) == 1;
        page.Language = cursor.getString(6);

        return page;
    }
}
