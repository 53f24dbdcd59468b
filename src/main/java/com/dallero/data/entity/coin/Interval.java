/*
 * Stores one interval's time bounds as fractional hours of the day (13.5 means 13:30), a shadow
 * window alongside it, the UV samples and peak, doses and drawing state. All of these are public
 * fields wrapped by IInterval accessors. Minute counts and Calendar values are derived on each
 * call from Start, Stop, ShadowStart and ShadowStop together with Day, so those fields must be set
 * first. Instances sort by peak UV value, highest first.
 */
package com.dallero.data.entity.coin;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.dallero.data.entity.uv.UVData;
import com.dallero.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class Interval implements Comparable<Interval>, IInterval {
	
	/**
	 * Peak UV of the interval; the only key compareTo uses.
	 */
	public double HighestUVValue = 0.0d;
	public float HighestUVTime = 0f;
	public boolean Used = false;
	public ArrayList<UVData> UVData = new ArrayList<UVData>();
	public RectF StartRect = new RectF();
	public RectF StopRect = new RectF();
	public RectF StartShadowRect = new RectF();
	public RectF StopShadowRect = new RectF();
	/**
	 * Edge factors start at 1 and are reset to 1 or 2 by adjustFactors and adjustShadowFactors
	 * from the current time values.
	 */
	public float FactorStart = 1.0f;
	public float FactorStop = 1.0f;
	public float FactorStartShadow = 1.0f;
	public float FactorStopShadow = 1.0f;
	/**
	 * Start and Stop are hours of the day with the fraction as part of an hour; 0 means midnight
	 * until set.
	 */
	public float Start = 0.0f;
	public float Stop = 0.0f;
	/**
	 * Day is read only by the Calendar getters, through Utils.parseToCalendar; IInterval has no
	 * setter for it, so callers assign the field directly.
	 */
	public String Day = "";
	public boolean Increase;
	/**
	 * Arrow, Degrees and RecommendedSPF have no IInterval accessors and are reached only as public
	 * fields.
	 */
	public Bitmap Arrow;
	public float ShadowStart = 0.0f;
	public float ShadowStop = 0.0f;
	public float ShadowDose = 0.0f;
	public boolean HitStart = false;
	public boolean HitStop = false;
	public boolean HitStartShadow = false;
	public boolean HitStopShadow = false;
	public float Degrees;
	public float Dose = 0.0f;
	public float RecommendedSPF = 0f;
	public String UserUUID = "";
	
	/**
	 * Leaves every field at its declared default, so Start and Stop are 0 until set.
	 */
	public Interval() {
		
	}
	
	public Interval(float start, float stop) {
		Start = start;
		Stop = stop;
	}


	@Override
	public void setShadowStart(float shadowStart) {
		this.ShadowStart = shadowStart;
	}

	@Override
	public ArrayList<UVData> getUVData() {
		return UVData;
	}

	@Override
	public void setUVData(ArrayList<UVData> uVData) {
		this.UVData = uVData;
	}

	@Override
	public double getHighestUVValue() {
		return HighestUVValue;
	}

	@Override
	public float getHighestUVTime() {
		return HighestUVTime;
	}
	@Override
	public void setShadowStop(float shadowStop) {
		this.ShadowStop = shadowStop;
	}

	@Override
	public void setHighestUVValue(double highestUVValue) {
		this.HighestUVValue = highestUVValue;
	}

	@Override
	public void setHighestUVTime(float highestUVTime) {
		this.HighestUVTime = highestUVTime;
	}

	@Override
	public void setUsed(boolean used) {
		this.Used = used;		
	}

	@Override
	public boolean getUsed() {
		return this.Used;
	}

	@Override
	public void setDose(float dose) {
		Dose = dose;		
	}

	@Override
	public float getDose() {
		return Dose;
	}


	/**
	 * Uses the same 12-hour threshold as adjustFactors but on the shadow bounds; a ShadowStart of
	 * exactly 12.0 gets 2, and 11.9 gets 1.
	 */
	@Override
	public void adjustShadowFactors() {
		float startTime = ShadowStart;
        if (startTime < 12f)
        {
            FactorStartShadow = 1;
        }
        else
        {
            FactorStartShadow = 2;
        }

        float stopTime = ShadowStop;
        if (stopTime < 12f)
        {
        	FactorStopShadow = 1;
        }
        else
        {
        	FactorStopShadow =  2;
        }
	}

	/**
	 * Must be called again after Start or Stop change, since setStart and setStop do not update
	 * the factors.
	 */
	@Override
	public void adjustFactors() {
		float startTime = Start;
        if (startTime < 12)
        {
            FactorStart = 1;
        }
        else
        {
            FactorStart = 2;
        }

        float stopTime = Stop;
        if (stopTime < 12)
        {
        	FactorStop = 1;
        }
        else
        {
        	FactorStop =  2;
        }
	}

	@Override
	public void setFactorStartShadow(float factorStartShadow) {
		FactorStartShadow = factorStartShadow;
        
	}

	@Override
	public void setFactorStopShadow(float factorStopShadow) {
		FactorStopShadow = factorStopShadow;
	}

	@Override
	public float getShadowDose() {
		return ShadowDose;
	}

	/**
	 * Splits ShadowStart into whole hours and the fractional part; the fraction times 60 stays
	 * fractional, so 6.25 gives 6*60 + 15.0 = 375.
	 */
	@Override
	public float getStartShadowTotalMinutes() {
		float value = ShadowStart;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		double min = dec * 60;
		float totalMinutes = (float) ((hour * 60) + min);
		return totalMinutes;
	}

	/**
	 * Unlike the total-minute getters, minutes here are truncated to an int, so any fraction of a
	 * minute is dropped. The hour and minute overwrite those of the Calendar parsed from Day.
	 */
	@Override
	public Calendar getShadowStartAsCalendar() {
		float value = ShadowStart;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		int min = (int) (dec * 60);
		Calendar cal = Utils.parseToCalendar(Day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        return cal;
	}

	@Override
	public Calendar getStartAsCalendar() {
		float value = Start;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		int min = (int) (dec * 60);
		Calendar cal = Utils.parseToCalendar(Day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        return cal;
	}

	/**
	 * A Stop of 17.5 sets 17:30 on the parsed day.
	 */
	@Override
	public Calendar getStopAsCalendar() {
		float value = Stop;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		int min = (int) (dec * 60);
		Calendar cal = Utils.parseToCalendar(Day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        return cal;
	}

	/**
	 * Example: Start 13.75 gives dec 0.75, hour 13, min 45.0 and 825 total minutes.
	 */
	@Override
	public float getStartTotalMinutes() {
		float value = Start;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		double min = dec * 60;
		float totalMinutes = (float) ((hour * 60) + min);
		return totalMinutes;
	}

	@Override
	public float getStopTotalMinutes() {
		float value = Stop;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		double min = dec * 60;
		float totalMinutes = (float) ((hour * 60) + min);
		return totalMinutes;
	}

	@Override
	public float getStopShadowTotalMinutes() {
		float value = ShadowStop;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		double min = dec * 60;
		float totalMinutes = (float) ((hour * 60) + min);
		return totalMinutes;
	}

	/**
	 * Length in whole minutes, truncated. There is no ordering check, so a Stop before Start
	 * yields a negative value, e.g. 10.0 to 9.5 gives -30.
	 */
	@Override
	public int getIntervalMinutes() {
		float start = getStartTotalMinutes();
		float stop = getStopTotalMinutes();
		int min = (int)(stop - start);
		return min;
	}

	/**
	 * Unlike getIntervalMinutes, returns 0 when the shadow stop precedes its start; 14.0 to 15.5
	 * gives 90.
	 */
	@Override
	public int getShadowMinutes() {
		float start = getStartShadowTotalMinutes();
		float stop = getStopShadowTotalMinutes();
		int min = 0;
		if(stop >= start) {
			min = (int)(stop - start);
		}
		return min;
	}

	/**
	 * Orders by HighestUVValue descending, so sorting puts the peak interval first, e.g. 7.2 sorts
	 * before 3.1. Equal values return 0, and no other field breaks ties.
	 */
	@Override
	public int compareTo(Interval another) {	
		int result = 0;
		double myHighestUVValue = this.HighestUVValue;
		double otherHighestUVValue = another.HighestUVValue;
		//Sort descending
		if(myHighestUVValue > otherHighestUVValue) {
			result = -1;
		}
		else if(myHighestUVValue < otherHighestUVValue) {
			result = 1;
		}
		return result;
	}

	@Override
	public void setShadowDose(float shadowDose) {
		ShadowDose = shadowDose;
	}

	@Override
	public void setHitStart(boolean hitStart) {
		HitStart = hitStart;		
	}

	@Override
	public void setHitStop(boolean hitStop) {
		HitStop = hitStop;
	}

	@Override
	public void setStop(float stop) {
		Stop = stop;
	}

	@Override
	public void setStart(float start) {
		Start = start;
	}

	@Override
	public boolean getHitStart() {
		return HitStart;
	}

	@Override
	public boolean getHitStop() {
		return HitStop;
	}

	@Override
	public float getShadowStart() {
		return ShadowStart;
	}

	@Override
	public float getShadowStop() {
		return ShadowStop;
	}

	@Override
	public float getStart() {
		return Start;
	}

	@Override
	public float getStop() {
		return Stop;
	}

	@Override
	public RectF getStartRect() {
		return StartRect;
	}

	@Override
	public RectF getStopRect() {
		return StopRect;
	}

	/**
	 * Rect setters store the given RectF reference itself, so later changes to that object show
	 * through.
	 */
	@Override
	public void setStartRect(RectF startRect) {
		StartRect = startRect;		
	}

	@Override
	public void setStopRect(RectF stopRect) {
		StopRect = stopRect;		
	}

	@Override
	public void setHitStartShadow(boolean hitStartShadow) {
		HitStartShadow = hitStartShadow;		
	}

	@Override
	public void setHitStopShadow(boolean hitStopShadow) {
		HitStopShadow = hitStopShadow;
	}

	@Override
	public RectF getStartShadowRect() {
		return StartShadowRect;
	}

	@Override
	public RectF getStopShadowRect() {
		return StopShadowRect;
	}

	@Override
	public void setStartShadowRect(RectF startShadowRect) {
		StartShadowRect = startShadowRect;		
	}

	@Override
	public void setStopShadowRect(RectF stopShadowRect) {
		StopShadowRect = stopShadowRect;		
	}

	@Override
	public boolean getHitStartShadow() {
		return HitStartShadow;
	}

	@Override
	public boolean getHitStopShadow() {
		return HitStopShadow;
	}

	@Override
	public void setFactorStart(float factorStart) {
		FactorStart = factorStart;		
	}

	@Override
	public void setFactorStop(float factorStop) {
		FactorStop = factorStop;
	}

	@Override
	public float getFactorStart() {
		return FactorStart;
	}

	@Override
	public float getFactorStop() {
		return FactorStop;
	}

	@Override
	public void setUserUUID(String userUUID) {
		UserUUID = userUUID;
	}

	@Override
	public String getUserUUID() {
		return UserUUID;
	}


	@Override
	public boolean getIncrease() {
		return Increase;
	}

	@Override
	public void setIncrease(boolean increase) {
		Increase = increase;		
	}

	/**
	 * Returns the Day string as stored, empty by default.
	 */
	@Override
	public String getDay() {
		return Day;
	}


}
