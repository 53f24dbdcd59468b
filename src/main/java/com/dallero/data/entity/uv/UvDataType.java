/*
 * Maps UV data kinds to integer codes, clearSky 0 and clouded 1, and turns a code back into its
 * value.
 */
package com.dallero.data.entity.uv;

public enum UvDataType
{
    clearSky(0), clouded(1);

    private int value;

    UvDataType(int value) {
        this.value = value;
    }

    /**
     * Any code other than 0 or 1, for example 7, falls back to clearSky instead of throwing.
     */
    public static UvDataType fromInteger(int value)
    {
        switch(value){
            case 0:
                return clearSky;
            case 1:
                return clouded;
        }
        return clearSky;
    }

    public int getValue()
    {
        return value;
    }
}
