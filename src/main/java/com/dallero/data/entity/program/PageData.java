/*
 * Holds one content page: its title, text, language and advice ordering, plus the buttons on it.
 */
package com.dallero.data.entity.program;

import java.util.ArrayList;

public class PageData
{
	public String PageId;
	public String Title;
	public String AnalyticsTitle;
	public String TextContent;
	public boolean ShowOnAdvice;
	public int AdviceSortOrder;
	public String Language;

	public ArrayList<ButtonData> Buttons;
	
	/**
	 * Buttons starts as an empty list, so callers can add to it or loop over it without a null
	 * check.
	 */
	public PageData()
	{
		Buttons = new ArrayList<ButtonData>();
	}
}
