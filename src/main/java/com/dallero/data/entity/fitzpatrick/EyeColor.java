/*
 * Maps each eye color to a fixed integer code from 0 for none up to 5 for black.
 */
package com.dallero.data.entity.fitzpatrick;

public enum EyeColor
{
    none(0),
    light_blue(1),
    blue(2),
    light_brown(3),
    brown(4),
    black(5);

    private final int value;

    EyeColor(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
