/*
 * Describes one video: its URL, titles and its place in the advice ordering.
 */
package com.dallero.data.entity.program;

public class VideoData
{
	public String VideoId;
	public String VideoURL;
	public String Title;
	public String AnalyticsTitle;
	public boolean ShowOnAdvice;
	public int AdviceSortOrder;
}
