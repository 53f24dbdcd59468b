package com.dallero.data.entity.uv;

/**
 * Selected and OriginalSelected hold two separate selection flags.
 */
public class SPF {

	public int Value;
	public boolean Selected;
	public boolean OriginalSelected;
	
	public SPF(int value, boolean selected)
	{
		this.Value = value;
		this.Selected = selected;
	}
	
	// Maps a labelled SPF number to the protection value used in calculations
	public static float getRealSpfValue(boolean showRealSpf, int spfNumber)
	{
		// With showRealSpf, labels map as 15→16, 20→26 and 30→40, 1 stays 1, and any other label
		// becomes 55. For example, 50 maps to 55.
		if (showRealSpf)
		{
			if (spfNumber == 15)
				return (float)16;
			else if (spfNumber == 20)
				return (float)26;
			else if (spfNumber == 30)
				return (float)40;
			else if (spfNumber == 1)
				return (float)1;
			else
				return (float)55;
		}
		else
			return spfNumber;
	}
	
	// Inverse of getRealSpfValue: maps a protection value back to its labelled SPF number
	public static int getSpfNumberFromValue(boolean showRealSpf, float tagValue)
	{
		// Exact float comparison is reliable here because 16, 26, 40 and 55 are whole numbers that
		// float stores exactly.
		if (showRealSpf)
		{
			if (tagValue == (float)16)
				return 15;
			else if (tagValue == (float)26)
				return 20;
			else if (tagValue == (float)40)
				return 30;
			else if (tagValue == (float)55)
				return 50;
		}
		
		// Any value that is not matched is cut to an int, so 55 with showRealSpf off returns 55,
		// and 12.7 returns 12.
		return (int)tagValue;
	}
}
