/*
 * Integer codes for how skin reacts to sun, rising from always_burns (1) to never_burns (5), with
 * none at 0.
 */
package com.dallero.data.entity.fitzpatrick;

public enum SkinResponseToSun
{
    none(0),
    always_burns(1),
    often_burns(2),
    burns_moderately(3),
    burns_rarely(4),
    never_burns(5);

    private final int value;

    SkinResponseToSun(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
