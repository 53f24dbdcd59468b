/*
 * Reads side menu items from a MenuItemRepository built on the shared DataAccess.Database and
 * DorsalorApplication.LockDB, and returns the repository's list as is.
 */
package com.dallero.domain.services.sidemenu;

import android.content.Context;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.program.MenuItemData;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.MenuItemRepository;

import java.util.ArrayList;

public class SideMenuService {
    private MenuItemRepository m_MenuItemRepository;

    public SideMenuService(Context p_Context){
        m_MenuItemRepository = new MenuItemRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB);
    }

    public ArrayList<MenuItemData> getSideMenuItems(){
        return m_MenuItemRepository.getMenuItems();
    }
}
