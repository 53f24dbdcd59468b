/*
 * Pairs a millisecond timestamp with a UV value.
 */
package com.dallero.domain.entity;

import java.util.Calendar;

public class CoinUVReading {
    public long Timestamp;
    public double UVValue;

    /**
     * Converts Timestamp to minutes since local midnight in the device time zone, e.g. 14:30 gives
     * 14*60+30 = 870.
     */
    public int getWatchTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Timestamp);
        return (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }

    public CoinUVReading() {

    }

    public CoinUVReading(long timestamp, double value) {
        Timestamp = timestamp;
        UVValue = value;
    }
}
