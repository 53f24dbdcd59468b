/*
 * Stores menu entries in the "menu_item" table and returns them in display order. Each call opens
 * the named database under the shared lock object and closes it before returning. Additions append
 * rows without checking for duplicates, and deleteMenuItems empties the whole table.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.program.MenuItemData;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class MenuItemRepository {
    private Context m_Context;
    private String m_Database;
    /**
     * Every query in this class targets this table name.
     */
    private String m_TableName = "menu_item";
    private String m_LockDB;

    public MenuItemRepository(String database, Context context,  String lockDb) {
        m_Database = database;
        m_Context = context;
        m_LockDB = lockDb;
    }

    /**
     * Clears every menu item in one statement; there is no way to delete a single item.
     */
    public void deleteMenuItems()
    {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            try {
                Utils.log("Deleted MenuItem " + db.delete(m_TableName, null, null));
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Inserts a new row each time, so adding the same menu item twice without clearing the table
     * first leaves both rows; SQLite returns -1 as the id when the insert fails.
     */
    public void addMenuItem(MenuItemData menuData)
    {
        synchronized (m_LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            try {
                ContentValues values = new ContentValues();
                values.put("MenuContentId", menuData.MenuContentId);
                values.put("AnalyticsTitle", menuData.AnalyticsTitle);
                values.put("MenuExternalLink", menuData.MenuExternalLink);
                values.put("MenuId", menuData.MenuId);
                values.put("MenuLogo", menuData.MenuLogo);
                values.put("MenuTitle", menuData.MenuTitle);
                values.put("SortOrder", menuData.SortOrder);
                values.put("MenuType", menuData.MenuType);

                long id = db.insert(m_TableName, null, values);
                Utils.log("Added MenuItem " + (int) id);
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Returns an empty list, never null, when the table has no rows.
     */
    public ArrayList<MenuItemData> getMenuItems()
    {
        synchronized (m_LockDB) {
            ArrayList<MenuItemData> menuItems = new ArrayList<MenuItemData>();
            SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
            Cursor cursor = null;

            try {
                // Rows are sorted by SortOrder and then by MenuTitle, so two items with equal
                // SortOrder appear alphabetically by title.
                cursor = db.query(m_TableName, new String[] {
                        "MenuLogo, MenuContentId, MenuExternalLink, MenuTitle, AnalyticsTitle, MenuId, SortOrder, MenuType"
                }, null, null, null, null, "SortOrder, MenuTitle");

                for (boolean current = cursor.moveToFirst(); current; current = cursor.moveToNext()) {
                    MenuItemData menuItem = new MenuItemData();

                    menuItem.MenuLogo = cursor.getString(0);
                    menuItem.MenuContentId = cursor.getString(1);
                    menuItem.MenuExternalLink = cursor.getString(2);
                    menuItem.MenuTitle = cursor.getString(3);
                    menuItem.AnalyticsTitle = cursor.getString(4);
                    menuItem.MenuId = cursor.getString(5);
                    // SortOrder is read as an int, matching the integer comparison used by the
                    // ORDER BY above.
                    menuItem.SortOrder = cursor.getInt(6);
                    menuItem.MenuType = cursor.getString(7);

                    menuItems.add(menuItem);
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
}
