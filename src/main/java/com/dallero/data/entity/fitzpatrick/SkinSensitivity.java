/*
 * Integer codes for skin sensitivity, rising from very_sensitive (1) to very_resistant (5), with
 * none at 0.
 */
package com.dallero.data.entity.fitzpatrick;

public enum SkinSensitivity
{
    none(0),
    very_sensitive(1),
    sensitive(2),
    normal(3),
    resistant(4),
    very_resistant(5);

    private final int value;

    SkinSensitivity(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
