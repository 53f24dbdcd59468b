/*
 * Pairs an integer type code with the reflection factor for that type.
 */
package com.dallero.data.entity.setting;

public class ReflectionFactorData
{
	public int Type;
	public double Factor;
}
