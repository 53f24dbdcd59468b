/*
 * Holds one setting as a string key and value, plus an integer type.
 */
package com.dallero.data.entity.setting;

public class KeyValueData
{
	public String Key;
	public String Value;
	public int Type;

	/**
	 * Leaves Key and Value null and Type at 0.
	 */
	public KeyValueData()
	{

	}

	/**
	 * Type stays at its default 0 when only a key and value are given.
	 */
	public KeyValueData(String key,String value)
	{
		this.Key = key;
		this.Value = value;
	}

	public KeyValueData(String key,String value,int type)
	{
		this.Key = key;
		this.Value = value;
		this.Type = type;
	}
}
