/*
 * Names one media item, its URL, its containing element and its modified time.
 */
package com.dallero.data.entity.program;

public class MediaData
{
	public String ContainerId;
	public String ContainerType;
	public String MediaName;
	public String MediaUrl;
	public String Modified;
}
