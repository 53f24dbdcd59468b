/*
 * Carries the result of a UV calculation: a list of intervals, the SPF used, whether shadows were
 * found, two texts and an adjusted daily maximum.
 */
package com.dallero.data.entity.uv;

import com.dallero.data.entity.coin.IInterval;

import java.util.ArrayList;

public class CalculationResult
{
	public ArrayList<IInterval> Intervals;
	public int SPF;
	public boolean ContainsShadows;
    public String Text1;
    public String Text2;
    public float DailyMaxAdjusted;

    /**
     * Starts with SPF 0, no shadows, empty texts and an empty interval list.
     */
    public CalculationResult()
    {
        SPF = 0;
        ContainsShadows = false;
        DailyMaxAdjusted = 0.0f;
        Intervals = new ArrayList<IInterval>();
        Text1 = "";
        Text2 = "";
    }

	/**
	 * Stores the given list itself, not a copy, so later changes to that list show up here; a null
	 * list stays null.
	 */
	public CalculationResult(int spf, boolean containsShadows, ArrayList<IInterval> intervals)
	{
		this.DailyMaxAdjusted = 0.0f;
		this.Text1 = "";
		this.Text2 = "";
		this.SPF = spf;
		this.ContainsShadows = containsShadows;
		this.Intervals = intervals;
	}
}
