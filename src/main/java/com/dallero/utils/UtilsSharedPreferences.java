/*
 * Stores typed settings as strings in a PreferenceRepository, tagging each with a TYPE_ code, and
 * parses them back on read. Each put method turns its value into text and hands it to
 * addPreference. Numbers and booleans become text by string concatenation, and dates use a fixed
 * millisecond pattern. Each get method fetches the text with getPreference and returns the
 * caller's default when it is null. String sets are the exception: they are stored as one row per
 * member under the same key and read back as a list with getPreferences.
 */
package com.dallero.utils;

import android.content.Context;

import com.dallero.data.repository.PreferenceRepository;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class UtilsSharedPreferences {

	/**
	 * Type codes passed to the repository with each stored value. The get methods never consult
	 * them; each one parses according to the method called.
	 */
	public static int TYPE_STRING = 0;
	public static int TYPE_INT = 1;
	public static int TYPE_FLOAT = 2;
	public static int TYPE_DOUBLE = 3;
	public static int TYPE_BOOLEAN = 4;
	public static int TYPE_STRING_SET = 5;
	public static int TYPE_DATE = 6;
	public static int TYPE_LONG = 7;
	
	private PreferenceRepository m_PreferenceRepository;
	
	public UtilsSharedPreferences(Context context) {
		m_PreferenceRepository = new PreferenceRepository(context);
	}

	/**
	 * The caller's defaults are returned only when the repository returns null; an empty list is
	 * returned as is.
	 */
	public ArrayList<String> getStringSet(String key, ArrayList<String> defaultValues) {
		ArrayList<String> result = null;
		result = m_PreferenceRepository.getPreferences(key);
		if (result!=null) return result;
		else return defaultValues;
	}

	public boolean contains(String key) {
		if(m_PreferenceRepository.getPreference(key)!=null) return true;
		else return false;
	}
	public void remove(String key){
		m_PreferenceRepository.deletePreference(key);
	}
	
	public void removeLike(String preference) {
		m_PreferenceRepository.deletePreferencesLike(preference);
	}
	
	public void removeAllUserPreferences() {
		m_PreferenceRepository.deleteAllPreference();
	}

	public void putStringSet(String key, Set<String> preferences) {
		// Clearing the key first keeps members of an earlier set from surviving next to the new
		// ones.
		m_PreferenceRepository.deletePreference(key);
		for(String preference : preferences) {
			// Each member becomes its own row, and the concatenation turns a null member into the
			// text "null". The set path passes false where every single-value put passes true.
			m_PreferenceRepository.addPreference(key, ""+preference, TYPE_STRING_SET,false);
		}
	}

	public void putString(String key, String value) {
		m_PreferenceRepository.addPreference(key, value, TYPE_STRING,true);
	}

	public String getString(String key, String defaultValue) {
		String result = null;
		result = m_PreferenceRepository.getPreference(key);
		if (result!=null) return result;
		else return defaultValue;
	}

	public int getInt(String key, int defaultValue) {
		String result = null;
		result = m_PreferenceRepository.getPreference(key);
		// A stored value that is not a valid int, such as "1.5", makes parseInt throw
		// NumberFormatException instead of returning the default. The long, double and float
		// getters behave the same way.
		if (result!=null) return Integer.parseInt(result);
		else return defaultValue;
	}
	
	public long getLong(String key, long defaultValue) {
		String result = null;
		result = m_PreferenceRepository.getPreference(key);
		if (result!=null) return Long.parseLong(result);
		else return defaultValue;
	}

	public double getDouble(String key, double defaultValue) {
		String result = null;
		result = m_PreferenceRepository.getPreference(key);
		if (result!=null) return Double.parseDouble(result);
		else return defaultValue;
	}

	public double getFloat(String key, float defaultValue) {
		String result = null;
		result = m_PreferenceRepository.getPreference(key);
		if (result!=null) return Float.parseFloat(result);
		else return defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String result = null;
		result = m_PreferenceRepository.getPreference(key);
		// parseBoolean yields true only for "true" in any letter case. Any other stored text gives
		// false, not the default.
		if (result!=null) return Boolean.parseBoolean(result);
		else return defaultValue;
	}

	public Date getDate(String key, Date defaultValue) {
		Date newDate;
		String result = null;
		result = m_PreferenceRepository.getPreference(key);
		if (result!=null) {
			try {
				// Uses the same pattern as putDate, so values written there parse back. Both sides
				// use the device's default time zone. A parse failure lands in the catch and
				// returns the default.
				newDate = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS").parse(result);
				Calendar cal = Calendar.getInstance();
				cal.setTime(newDate);
				return cal.getTime();
			} catch (Exception ex) {
				return defaultValue;
			}
		} else
			return defaultValue;
	}

	public void putBoolean(String key, boolean value) {
		m_PreferenceRepository.addPreference(key, ""+value, TYPE_BOOLEAN,true);
	}

	public void putInt(String key, int value) {
		m_PreferenceRepository.addPreference(key, ""+value, TYPE_INT,true);
	}
	
	public void putLong(String key, long value) {
		m_PreferenceRepository.addPreference(key, ""+value, TYPE_LONG,true);
	}
	
	public void putFloat(String key, float value) {
		m_PreferenceRepository.addPreference(key, ""+value, TYPE_FLOAT,true);
	}

	public void putDouble(String key, double value) {
		m_PreferenceRepository.addPreference(key, ""+value, TYPE_DOUBLE,true);
	}

	public void putDate(String key, Date date) {
		DateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		String stringDate = formatter.format(date);
		m_PreferenceRepository.addPreference(key, stringDate, TYPE_DATE,true);
	}
}
