/*
 * Holds one UV reading with its time strings and its clear-sky and cloud-corrected UV values.
 * Helpers parse the "HH:mm" times into numbers.
 */
package com.dallero.data.entity.uv;

public class UVData
{
    public enum UvDataTypeEnum
    {
        unprocessedUvData(0),
        processedUvData(1);

        private int value;

        UvDataTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    public int UVDataId;
    public String DmiTime;
    public String LocalTime;
    public double UvClearSky;
    public double UvCloudCorrected;
    public UvDataTypeEnum UvDataType;
    public String Downloaded;

    /**
     * Returns the part of DmiTime before the first colon, so "13:45" gives 13; a null or
     * non-numeric value throws an exception.
     */
    public int getDmiTimeHour()
    {
        return Integer.parseInt(DmiTime.split(":")[0]);
    }

    /**
     * Counts minutes since midnight from LocalTime, for example "13:45" gives 13 * 60 + 45 = 825.
     */
    public int getTotalMinutes()
    {
        return (getLocalTimeHour() * 60) + getLocalTimeMinutes();
    }

    public int getLocalTimeHour()
    {
        return Integer.parseInt(LocalTime.split(":")[0]);
    }

    /**
     * Needs a colon in LocalTime; "13" alone has no second part and throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getLocalTimeMinutes()
    {
        return Integer.parseInt(LocalTime.split(":")[1]);
    }

    /**
     * The copy gets only the id, both time strings and both UV values; UvDataType and Downloaded
     * stay null.
     */
    public UVData copy()
    {
        UVData u = new UVData();
        u.UVDataId = UVDataId;
        u.DmiTime = DmiTime;
        u.LocalTime = LocalTime;
        u.UvClearSky = UvClearSky;
        u.UvCloudCorrected = UvCloudCorrected;
        return u;
    }
}
