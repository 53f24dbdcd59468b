/*
 * Common weather values; Uv is a boxed Float, so it may be null.
 */
package com.dallero.domain.entity;

public class WeatherInfo {
    public Float Uv;
    public int Icon;
    public float Temp;
    public float WindBearing;
    public float windSpeed;
    public String ExtraInfo;
    public int DayIndex;
    public String RainProbability;
}
