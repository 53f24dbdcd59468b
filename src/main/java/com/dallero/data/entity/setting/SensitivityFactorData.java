/*
 * Pairs an integer type code with the sensitivity factor for that type.
 */
package com.dallero.data.entity.setting;

public class SensitivityFactorData
{
	public int Type;
	public double Factor;
}
