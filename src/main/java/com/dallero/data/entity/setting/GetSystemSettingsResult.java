/*
 * Wraps one SystemSettingData in a field that carries the class's own name.
 */
package com.dallero.data.entity.setting;

public class GetSystemSettingsResult
{
    public SystemSettingData GetSystemSettingsResult;
}
