/*
 * Describes one menu entry: its title, logo, type, external link or content id, and an integer
 * SortOrder.
 */
package com.dallero.data.entity.program;

public class MenuItemData
{
	public String MenuId;
	public String MenuType;
	public String MenuTitle;
	public String MenuLogo;
	public String MenuExternalLink;
	public String MenuContentId;
	public String AnalyticsTitle;
	public int SortOrder;
}
