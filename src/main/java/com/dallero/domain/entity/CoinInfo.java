/*
 * Data holder that bundles UV data, a preferred UV type, coin readings and intervals, the account,
 * a reflection factor and several display flags in public fields, with no behaviour or checks of
 * its own.
 */
package com.dallero.domain.entity;

import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.coin.CoinReadingUVI;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.entity.uv.UvDataType;

import java.util.ArrayList;

public class CoinInfo {
    public UVDataInfo UVDataInfo;
    public UvDataType PreferedUVType;
    public ArrayList<CoinReadingUVI> Readings;
    public AccountData Account;
    public float ReflectionFactor;
    public boolean ShowConsent;
    public boolean NoSPF;
    public String UserUUID;
    public boolean ShowIntro;
    public int Environment;
    public ArrayList<IInterval> Intervals;
}
