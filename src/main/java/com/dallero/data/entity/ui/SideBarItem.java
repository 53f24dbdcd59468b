/*
 * Models one sidebar entry: a user row with a photo and gender, a row with an image, or a row
 * built from a menu item. The static constants give the values used for Type.
 */
package com.dallero.data.entity.ui;

import com.dallero.data.entity.program.MenuItemData;

public class SideBarItem
{
	/**
	 * USER is 0, the same as Type's default value when no constructor sets it.
	 */
	public static int SIDE_BAR_ITEM_TYPE_NORMAL = 1;
	public static int SIDE_BAR_ITEM_TYPE_PROGRAM = 2;
	public static int SIDE_BAR_ITEM_TYPE_VIDEO = 3;
    public static int SIDE_BAR_ITEM_TYPE_URL = 4;
    public static int SIDE_BAR_ITEM_TYPE_USER = 0;
	
	public int Type;
	public String Text;
	public String Photo;
	public int Image;
	public int Gender;
    public MenuItemData MenuItemData;
	
	/**
	 * Used for the user row: stores text, photo and gender, and sets Image to -1 because no image
	 * is given.
	 */
	public SideBarItem(int type, String text, String photo, int gender)
	{
		this.Type = 0;
		this.Text = text;
		this.Photo = photo;
		this.Image = -1;
		this.Gender = gender;
	}
	
	/**
	 * Photo becomes an empty string, not null; Gender is never set here and keeps its default 0.
	 */
	public SideBarItem(int type, String text, int image)
	{
		this.Type = type;
		this.Text = text;
		this.Photo = "";
		this.Image = image;
	}

    /**
     * Takes Text from menuItemData.MenuTitle, so a null menuItemData throws NullPointerException;
     * Image is -1 and the whole menu item stays referenced in MenuItemData.
     */
    public SideBarItem(int type, MenuItemData menuItemData)
    {
        this.Type = type;
        this.Text = menuItemData.MenuTitle;
        this.Photo = "";
        this.Image = -1;
        this.MenuItemData = menuItemData;
    }
}
