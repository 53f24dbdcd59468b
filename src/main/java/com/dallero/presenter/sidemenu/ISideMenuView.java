/*
 * Receives the fully built side menu list for display.
 */
package com.dallero.presenter.sidemenu;

import com.dallero.data.entity.ui.SideBarItem;

import java.util.ArrayList;

public interface ISideMenuView {

    void updateSideMenu(ArrayList<SideBarItem> lst);

}
