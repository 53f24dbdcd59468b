/*
 * Holds one day's UV forecast for a location: its metadata strings, coordinates and two lists of
 * UVData readings, Data and Data15. isUVDataTooOld checks the creation time against a 48-hour
 * limit, getMaxUV scans Data15 for the highest value, and copy deep-copies the Data list.
 */
package com.dallero.data.entity.uv;

import com.dallero.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class UVDataInfo
{
    public int UVDataInfoId;
	public String Date;
	public String LocalNoonTimeLocalTime;
	public String LocationCity;
	public String LocationCountry;
	public String UVCreatedLocalTime;
	public String ExpectedCloudUpdate;
	public String ExpectedSkyUpdate;
    public String Downloaded;
    public double Latitude;
    public double Longitude;

	public ArrayList<UVData> Data;
	public ArrayList<UVData> Data15;

	/**
	 * Downloaded starts as an empty string and both lists start empty; the other strings stay
	 * null.
	 */
	public UVDataInfo()
	{
        Downloaded = "";
		Data = new ArrayList<UVData>();
		Data15 = new ArrayList<UVData>();
	}

	/**
	 * Returns true only when UVCreatedLocalTime is set and more than 48 hours lie between it and
	 * now; a null or empty value counts as not too old.
	 */
	public boolean isUVDataTooOld()
	{
        if (UVCreatedLocalTime != null && !UVCreatedLocalTime.equals(""))
        {
            Calendar uvCreated = Utils.parseToCalendarWithTime(UVCreatedLocalTime);
            Calendar currentDate = Calendar.getInstance();
            int hours = 48;
            // Adds 48 hours to the creation time, so data created at 10:00 two days ago expires at
            // 10:00 today and is too old from then on.
            uvCreated.add(Calendar.HOUR, hours);

            if (uvCreated.getTimeInMillis() < currentDate.getTimeInMillis())
                return true;
            else
                return false;
        }
        else
            return false;
	}

    /**
     * Scans only Data15, not Data; dataStatus 0 takes UvClearSky and any other value takes
     * UvCloudCorrected, for example 2 reads the cloud-corrected values.
     */
    public double getMaxUV(int dataStatus)
    {
        // Starting at 0 means an empty Data15, or one with only values of 0 or less, returns 0.
        double max = 0;

        for (UVData u : Data15)
        {
            if (dataStatus == 0)
            {
                if (max < u.UvClearSky)
                    max = u.UvClearSky;
            }
            else
            {
                if (max < u.UvCloudCorrected)
                    max = u.UvCloudCorrected;
            }
        }

        return max;
    }

    /**
     * The copy keeps LocalNoonTimeLocalTime and a copy of each item in Data; Data15 stays empty
     * and the other fields keep their defaults.
     */
    public UVDataInfo copy()
    {
        UVDataInfo u = new UVDataInfo();
        u.LocalNoonTimeLocalTime = LocalNoonTimeLocalTime;

        for (UVData ud : Data) {
            u.Data.add(ud.copy());
        }

        return u;
    }
}
