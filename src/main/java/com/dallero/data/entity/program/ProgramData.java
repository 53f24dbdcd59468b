/*
 * Holds a whole program as delivered: lists of its pages, videos, buttons, ads, menu items and
 * media, with its id, language, status code and text, logos and an ads throttle value.
 */
package com.dallero.data.entity.program;

import java.util.ArrayList;

public class ProgramData
{
	public ArrayList<PageData> Pages;
	public ArrayList<VideoData> Videos;
	public ArrayList<ButtonData> Buttons;
	public ArrayList<AdData> Ads;
    public ArrayList<MenuItemData> Menu;
    public ArrayList<MediaData> Media;

	public String ProgramId;
	public String Language;
	public String StatusText;
	public String LastModified;
	public int StatusCode;

	public String LogoPoweredBy;
	public String LogoWatch;
	public String LogInScreenLogo;
	public String WebSiteURL;
	public int AdsThrottle;
	
	/**
	 * All six lists start empty rather than null, so code that reads a program with no pages or
	 * ads can still loop over every list.
	 */
	public ProgramData()
	{
		 Pages = new ArrayList<PageData>();
		 Videos = new ArrayList<VideoData>();
		 Buttons = new ArrayList<ButtonData>();
		 Ads = new ArrayList<AdData>();
         Menu = new ArrayList<MenuItemData>();
         Media = new ArrayList<MediaData>();
	}
}
