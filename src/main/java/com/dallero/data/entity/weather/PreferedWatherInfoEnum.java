/*
 * Two preference options, each carrying an int code.
 */
package com.dallero.data.entity.weather;

public enum PreferedWatherInfoEnum {

	wind(1), uv(2);

	private int value;

	private PreferedWatherInfoEnum(int value) {
		this.value = value;
	}

	/**
	 * Maps 1 to wind; every other number, including 0 and negatives, gives uv.
	 */
	public static PreferedWatherInfoEnum fromInteger(int num) {
		switch (num) {
		case 1:
			return wind;
		case 2:
			return uv;
		case 0:
			return uv;
		}
		return uv;
	}

	public int getValue() {
		return value;
	}
}
