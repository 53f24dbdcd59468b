/*
 * Bundles the system settings: lists of reflection, tan level, daily maximum, diffuse and
 * sensitivity factors, plus key/value settings, a status code and a status text.
 */
package com.dallero.data.entity.setting;

import java.util.ArrayList;

public class SystemSettingData
{
	public ArrayList<ReflectionFactorData> ReflectionFactors;
	public ArrayList<TanLevelData> TanLevels;
	public ArrayList<DailyMaxData> DailyMaxs;
	public ArrayList<DiffuseFactorData> DiffuseFactors;
	public ArrayList<SensitivityFactorData> SensitivityFactors;
	public ArrayList<KeyValueData> Settings;

	public int StatusCode;
	public String StatusText;
	
	/**
	 * Each list starts empty, not null, so a lookup over settings with no rows simply finds
	 * nothing and throws no exception.
	 */
	public SystemSettingData()
	{
		ReflectionFactors = new ArrayList<ReflectionFactorData>();
		TanLevels = new ArrayList<TanLevelData>();
		DailyMaxs = new ArrayList<DailyMaxData>();
		DiffuseFactors = new ArrayList<DiffuseFactorData>();
		SensitivityFactors = new ArrayList<SensitivityFactorData>();
		Settings = new ArrayList<KeyValueData>();
	}
}
