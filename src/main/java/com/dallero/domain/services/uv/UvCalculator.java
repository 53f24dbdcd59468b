/*
 * Computes a UV index for a moment by passing the day's data and the type's getValue() result to
 * UVDataManager.
 */
package com.dallero.domain.services.uv;

import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.entity.uv.UvDataType;

import java.util.Calendar;

public class UvCalculator {

    public UvCalculator() {}

    public double getUvIndex(UVDataInfo uvDataInfo, Calendar time, UvDataType uvDataType) {
        return UVDataManager.getCurrentUVIndex(uvDataInfo, time, uvDataType.getValue());
    }
}
