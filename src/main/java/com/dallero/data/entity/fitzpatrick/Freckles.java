/*
 * Integer codes for the amount of freckles; the code rises as freckles decrease, from many (1) to
 * very_few (4).
 */
package com.dallero.data.entity.fitzpatrick;

public enum Freckles
{
    none(0),
    many(1),
    several(2),
    few(3),
    very_few(4);

    private final int value;

    Freckles(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
