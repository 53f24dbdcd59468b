/*
 * Weather values for one moment, tagged by Type as sunrise, sunset, noon or hour.
 */
package com.dallero.domain.entity;

/**
 * Information about a time
 */
public class WeatherHourInfo extends WeatherInfo {
    public int Hour;
    public String TimeString;
    public long time;
    public InfoType Type;

    public enum InfoType {
        sunrise,
        hour,
        sunset,
        noon
    }
}
