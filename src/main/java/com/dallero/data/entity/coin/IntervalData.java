/*
 * Holds the same interval state as Interval (fractional-hour bounds, a shadow window, UV samples,
 * peak, doses, factors, hit flags and rectangles) behind the same IInterval accessors, and adds a
 * four-value constructor and copy(). Derived minutes and Calendars are computed on each call from
 * the stored bounds and Day. copy() produces an instance with a fresh sample list and cleared hit
 * flags while sharing the rectangles. compareTo sorts by peak UV, highest first.
 */
package com.dallero.data.entity.coin;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.dallero.data.entity.uv.UVData;
import com.dallero.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class IntervalData implements Comparable<IntervalData>, IInterval {
	
	/**
	 * Sole sort key for compareTo; copied by copy().
	 */
	public double HighestUVValue = 0.0d;
	/**
	 * HighestUVTime, Used, Day, Increase, Arrow, Degrees, Dose, ShadowDose, RecommendedSPF and
	 * UserUUID are not carried over by copy() and stay at their defaults in the copy.
	 */
	public float HighestUVTime = 0f;
	public boolean Used = false;
	public ArrayList<UVData> UVData = new ArrayList<UVData>();
	public RectF StartRect = new RectF();
	public RectF StopRect = new RectF();
	public RectF StartShadowRect = new RectF();
	public RectF StopShadowRect = new RectF();
	/**
	 * Factors default to 1 and are set to 1 or 2 only when adjustFactors or adjustShadowFactors
	 * runs.
	 */
	public float FactorStart = 1.0f;
	public float FactorStop = 1.0f;
	public float FactorStartShadow = 1.0f;
	public float FactorStopShadow = 1.0f;
	/**
	 * Bounds are hours of the day with the fraction meaning part of an hour, so 8.5 is 08:30.
	 */
	public float Start = 0.0f;
	public float Stop = 0.0f;
	/**
	 * Day feeds Utils.parseToCalendar in the Calendar getters; set it directly, as IInterval
	 * offers only getDay.
	 */
	public String Day = "";
	public boolean Increase;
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
	 * All fields keep their declared defaults; bounds are 0 until set.
	 */
	public IntervalData() {
		
	}
	
	public IntervalData(float start, float stop) {
		Start = start;
		Stop = stop;
	}
	
	/**
	 * Sets main and shadow bounds together; the factors still need adjustFactors and
	 * adjustShadowFactors afterward.
	 */
	public IntervalData(float start, float stop, float shadowStart, float shadowStop) {
		Start = start;
		Stop = stop;
		ShadowStart = shadowStart;
		ShadowStop = shadowStop;
	}

	
	/**
	 * Sets the start and stop factors to 1 before noon and 2 from noon on
	 */
	public void adjustFactors() {
		// A Start of exactly 12.0 fails the less-than test and gets factor 2; 11.99 gets 1.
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
	

	/**
	 * Sets the shadow start and stop factors to 1 before noon and 2 from noon on
	 */
	public void adjustShadowFactors() {
		// Reads the current shadow bounds, so call it after they are set; the constructor does not
		// call it.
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
	 * Negative when this peak is higher, so a sort places 8.0 before 5.0; equal peaks return 0
	 * with no tie-break.
	 */
	@Override
	public int compareTo(IntervalData another) {	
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

	/**
	 * Keeps the fractional minutes: 6.25 splits into hour 6 and fraction 0.25, giving 360 + 15.0 =
	 * 375.
	 */
	public float getStartShadowTotalMinutes() {
		float value = ShadowStart;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		double min = dec * 60;
		float totalMinutes = (float) ((hour * 60) + min);
		return totalMinutes;
	}

	/**
	 * Minutes are truncated to an int here, so 9.99 gives 9:59; only the hour and minute of the
	 * Calendar parsed from Day are set.
	 */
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

	/**
	 * Example: Start 7.5 yields hour 7 and min 30, giving 07:30 on the parsed day.
	 */
	public Calendar getStartAsCalendar() {
		float value = Start;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		int min = (int)(dec * 60);
		Calendar cal = Utils.parseToCalendar(Day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        return cal;
	}

	public Calendar getStopAsCalendar() {
		float value = Stop;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		int min = (int)(dec * 60);
		Calendar cal = Utils.parseToCalendar(Day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        return cal;
	}

	/**
	 * Start 13.75 gives 13*60 + 45.0 = 825 minutes.
	 */
	public float getStartTotalMinutes() {
		float value = Start;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		double min = dec * 60;
		float totalMinutes = (float) ((hour * 60) + min);
		return totalMinutes;
	}

	public float getStopTotalMinutes() {
		float value = Stop;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		double min = dec * 60;
		float totalMinutes = (float) ((hour * 60) + min);
		return totalMinutes;
	}

	public float getStopShadowTotalMinutes() {
		float value = ShadowStop;
		double dec = (value % 1);
		int hour = (int)(value - dec);
		double min = dec * 60;
		float totalMinutes = (float) ((hour * 60) + min);
		return totalMinutes;
	}

	/**
	 * Builds a new instance field by field. Rectangles are assigned by reference, so both
	 * instances share the same RectF objects. Hit flags are forced to false, and the sample list
	 * is a new ArrayList holding each element's copy() result.
	 */
	public IntervalData copy() {
		IntervalData intervalCopy = new IntervalData();
		intervalCopy.HighestUVValue = HighestUVValue;
		intervalCopy.StartRect = StartRect;
		intervalCopy.StopRect = StopRect;
		intervalCopy.StartShadowRect = StartShadowRect;
		intervalCopy.StopShadowRect = StopShadowRect;
		intervalCopy.FactorStart = FactorStart;
		intervalCopy.FactorStop = FactorStop;
		intervalCopy.FactorStartShadow = FactorStartShadow;
		intervalCopy.FactorStopShadow = FactorStopShadow;
		intervalCopy.Start = Start;
		intervalCopy.Stop = Stop;
		intervalCopy.ShadowStart = ShadowStart;
		intervalCopy.ShadowStop = ShadowStop;
		intervalCopy.HitStart = false;
		intervalCopy.HitStop = false;
		intervalCopy.HitStartShadow = false;
		intervalCopy.HitStopShadow = false;
		// A new list is needed; reusing the field would let edits to the copy's sample list change
		// this instance.
		intervalCopy.UVData = new ArrayList<UVData>();
		for(UVData uvData : UVData) {
			UVData uvDataCopy = uvData.copy();
			intervalCopy.UVData.add(uvDataCopy);
		}
		return intervalCopy;
	}
	
	/**
	 * Truncated difference of the total minutes with no ordering check; Start 10.0 and Stop 9.5
	 * give -30.
	 */
	public int getIntervalMinutes() {
		float start = getStartTotalMinutes();
		float stop = getStopTotalMinutes();
		int min = (int)(stop - start);
		return min;
	}

	/**
	 * Clamps to 0 when the shadow stop precedes its start; 14.0 to 15.5 gives 90.
	 */
	public int getShadowMinutes() {
		float start = getStartShadowTotalMinutes();
		float stop = getStopShadowTotalMinutes();
		int min = 0;
		if(stop >= start) {
			min = (int)(stop - start);
		}
		return min;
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
	 * Stores the passed RectF reference; copy() then shares whichever object is held here.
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

	/**
	 * copy() does not carry UserUUID, so a copy keeps its default until this is called again.
	 */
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
	 * Returns Day as stored; copy() leaves it at its default in the copy.
	 */
	@Override
	public String getDay() {
		return Day;
	}


}
