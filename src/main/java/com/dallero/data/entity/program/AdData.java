/*
 * Holds one advertisement's settings as public fields: its id and type, its URLs and image, screen
 * placement, close behaviour and an integer Weight.
 */
package com.dallero.data.entity.program;

public class AdData
{
	public String AdId;
    public String AdType;
    public String ShowUntil;
    public String GoToURL;
    public String ShowOnScreen;
    public String AdImageURL;
    public boolean CloseOnScreen;
    public boolean UseInternalBrowser;
    public String CloseButtonPosition;
    public int Weight;
    public String AdLocation;
}
