/*
 * Pairs a maximum daily dose with the skin type and age type it applies to.
 */
package com.dallero.data.entity.setting;

public class DailyMaxData
{
	public double MaxDose;
	public int SkinType;
	public int AgeType;
}
