/*
 * Integer codes for how often skin tans, from never (1) to always (5), with none at 0.
 */
package com.dallero.data.entity.fitzpatrick;

public enum SkinTan
{
    none(0),
    never(1),
    seldom(2),
    sometimes(3),
    often(4),
    always(5);

    private final int value;

    SkinTan(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
