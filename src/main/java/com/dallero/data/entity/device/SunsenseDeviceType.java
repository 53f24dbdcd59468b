/*
 * Fixed integer codes for Sunsense device types; none is 0 and getValue returns the code.
 */
package com.dallero.data.entity.device;

public enum SunsenseDeviceType {
    none(0),
    coin_classic(1),
    coin_bt(2);

    private final int value;

    SunsenseDeviceType(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
