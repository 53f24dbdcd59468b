/*
 * Integer codes for skin color, from none at 0 through pale (1) up to black (5).
 */
package com.dallero.data.entity.fitzpatrick;

public enum SkinColor
{
    none(0),
    pale(1),
    ivory_white(2),
    fair(3),
    olive(4),
    black(5);

    private final int value;

    SkinColor(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
