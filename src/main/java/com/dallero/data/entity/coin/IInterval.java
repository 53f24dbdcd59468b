/*
 * Describes a time interval within a day: a main window and a shadow window, each given as
 * fractional hours, plus UV samples, peak UV value and time, dose figures, per-edge factors, hit
 * flags and rectangles. Interval and IntervalData implement it as plain field holders. Their
 * derived methods (total minutes, interval and shadow lengths, calendars) are computed from the
 * stored start and stop values, so those setters must run before the derived values are read.
 */
package com.dallero.data.entity.coin;

import android.graphics.RectF;

import com.dallero.data.entity.uv.UVData;

import java.util.ArrayList;
import java.util.Calendar;

public interface IInterval {
	public ArrayList<UVData> getUVData();
	public void setUVData(ArrayList<UVData> uvData);
	public double getHighestUVValue();
	public float getHighestUVTime();
	public void setHighestUVValue(double highestUVValue);
	public void setHighestUVTime(float highestUVTime);
	public void setUsed(boolean used);
	public boolean getUsed();
	public void setDose(float dose);
	public float getDose();
	public void setShadowStart(float shadowStart);
	public void setShadowStop(float shadowStop);
	public void setShadowDose(float shadowDose);
	public void setHitStart(boolean hitStart);
	public void setHitStop(boolean hitStop);
	public void setHitStartShadow(boolean hitStartShadow);
	public void setHitStopShadow(boolean hitStopShadow);
	public float getStart();
	public float getStop();
	public float getShadowStart();
	public float getShadowStop();
	public float getShadowDose();
	public boolean getHitStart();
	public boolean getHitStop();
	public boolean getHitStartShadow();
	public boolean getHitStopShadow();
	public RectF getStartRect();
	public RectF getStopRect();
	public RectF getStartShadowRect();
	public RectF getStopShadowRect();
	public void setStartRect(RectF startRect);
	public void setStopRect(RectF stopRect);
	public void setStartShadowRect(RectF startShadowRect);
	public void setStopShadowRect(RectF stopShadowRect);
	public void setStart(float start);
	public void setStop(float stop);
	public void setFactorStart(float factorStart);
	public void setFactorStartShadow(float factorStartShadow);
	public void setFactorStop(float factorStop);
	public void setFactorStopShadow(float factorStopShadow);
	public float getFactorStart();
	public float getFactorStop();
	/**
	 * In the implementations shown, sets each factor from the matching start or stop value: 1
	 * before hour 12, 2 from 12 on.
	 */
	public void adjustFactors();
	public void adjustShadowFactors();
	public Calendar getStartAsCalendar();
	public Calendar getStopAsCalendar();
	public Calendar getShadowStartAsCalendar();
	public int getIntervalMinutes();
	public int getShadowMinutes();
	/**
	 * Total-minute getters turn fractional hours into minutes of the day, so 13.75 becomes 825.
	 */
	public float getStartTotalMinutes();
	public float getStopTotalMinutes();
	public float getStartShadowTotalMinutes();
	public float getStopShadowTotalMinutes();
	public void setUserUUID(String userUUID);
	public String getUserUUID();
	public boolean getIncrease();
	public void setIncrease(boolean increase);
	public String getDay();

}
