package com.dallero.domain.entity;

/**
 * Information about a day
 */
public class WeatherDayInfo extends WeatherInfo {
    /**
     * The day label is kept as a plain string, used as given.
     */
    public String Day;
}
