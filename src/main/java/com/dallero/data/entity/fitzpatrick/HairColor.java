package com.dallero.data.entity.fitzpatrick;

/**
 * Hair colour choices; none (0) marks an unanswered choice.
 */
public enum HairColor
{
    none(0),
    light_blond(1),
    blond(2),
    dark_blond(3),
    dark_brown(4),
    black(5);

    private final int value;

    HairColor(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
