/*
 * Keeps lookup tables of numeric factors in an app-private SQLite database: reflection, diffuse
 * and sensitivity factors keyed by an int type, tan-level factors keyed by a tanning value, and
 * protection levels keyed by hair color and age type. Each table has a delete-all, an add-one-row
 * and a get-by-key method, and every call opens the database, works on one table and closes it
 * inside a block synchronized on the shared lock object. Getters return 0 when no row matches, and
 * adds never check for an existing key, so loading the same key twice leaves duplicate rows and a
 * lookup reads whichever row the cursor returns first.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.utils.Utils;

/**
 * Constants Repository
 */
public class SettingRepository {

	private Context m_Context;
	private String m_Database;
	/**
	 * Monitor shared by every method here; passing the same object to other repositories on the
	 * same database makes their calls take turns.
	 */
	private String m_LockDB;

	public SettingRepository(String _databaseName, Context _mContext, String _lockDB) {
		m_Database = _databaseName;
		m_Context = _mContext;
		m_LockDB = _lockDB;
	}


	/**
	 * Answers whether at least one protection_level row exists; the other four tables are not
	 * consulted, so settings count as present once that one table has data.
	 */
	public boolean hasSettings() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			Cursor oCursor = null;
			try {
                oCursor = db.query("protection_level", new String[]{"ProtectionLevelId"}, null, null, null, null, null);
                // moveToFirst is false on an empty result; the finally block still runs after the
                // return, closing both cursor and database.
                return oCursor.moveToFirst();
			} finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                db.close();
            }
		}
	}
	
	// REFLECTION FACTOR

	public void deleteReflectionFactors() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				// Passing null as the where clause clears the whole table; the returned count of
				// deleted rows is logged.
				long rowCount = db.delete("reflection_factor", null, null);
				Utils.log("Deleted ReflectionFactors " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public void addReflectionFactor(int _type, double _factor) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues values = new ContentValues(); 
				values.put("Type", _type); 
				values.put("Factor", _factor);

				// insert yields the new row ID, or -1 when the insert fails, and does not throw in
				// that case, so a failed add shows only in the log.
				long rowCount = db.insert("reflection_factor", null, values);
				Utils.log("Added ReflectionFactor " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public double getReflectionFactor(int _type) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			Cursor oCursor = null;
			double result = 0;
			try {
                // The int key is concatenated into the selection, so _type 2 gives "Type = 2";
                // result stays 0 if nothing matches, which callers cannot tell apart from a stored
                // factor of 0.
                oCursor = db.query("reflection_factor",
                        new String[]{"Factor"}, "Type = " + _type, null,
                        null, null, null);
                if (oCursor.moveToFirst()) {
                    result = oCursor.getDouble(0);
                }
			} finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                db.close();
            }
			return result;
		}
	}



	// TAN LEVEL

	public void deleteTanLevels() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				// Empties tan_level; the logged number is how many rows were removed.
				long rowCount = db.delete("tan_level", null, null);
				Utils.log("Deleted TanLevels " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public void addTanLevel(int _tanning, double _factor) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues values = new ContentValues(); 
				values.put("Tanning", _tanning); 
				values.put("Factor", _factor);

				// Each call adds a row without checking for the same Tanning value, so one factor
				// per value holds only if the table is cleared before reloading.
				long rowCount = db.insert("tan_level", null, values);
				Utils.log("Added TanLevel " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public double getTanLevel(int _tanning) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			Cursor oCursor = null;
			double result = 0;
			try {
                // Looks up by the Tanning column rather than Type; tanning 3 becomes "Tanning =
                // 3".
                oCursor = db.query("tan_level",
                        new String[]{"Factor"}, "Tanning = " + _tanning, null,
                        null, null, null);
                if (oCursor.moveToFirst()) {
                    result = oCursor.getDouble(0);
                }
			} finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                db.close();
            }
			return result;
		}
	}


	// PROTECTION LEVEL

	public void deleteProtectionLevels() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				long rowCount = db.delete("protection_level", null, null);
				Utils.log("Deleted ProtectionLevels " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public void addProtectionLevel(int _hairColor, int _ageType, double _level) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues values = new ContentValues();
				values.put("HairColor", _hairColor);
				values.put("AgeType", _ageType);
				values.put("Level", _level);

				// Stores one row per hair color and age type pair; the value goes into the Level
				// column, not Factor.
				long rowCount = db.insert("protection_level", null, values);
				Utils.log("Added ProtectionLevel " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public double getProtectionLevel(int _hairColor, int _ageType) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			Cursor oCursor = null;
			double result = 0;
			try {
                // Both keys must match: hair color 2 and age type 1 build "HairColor = 2 and
                // AgeType = 1", and a pair with no row returns 0.
                oCursor = db.query("protection_level",
                        new String[]{"Level"}, "HairColor = " + _hairColor
                                + " and AgeType = " + _ageType, null,
                        null, null, null);
                if (oCursor.moveToFirst()) {
                    result = oCursor.getDouble(0);
                }
			} finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                db.close();
            }

			return result;
		}
	}


	
	// DIFFUSE FACTOR

	public void deleteDiffuseFactors() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				long rowCount = db.delete("diffuse_factor", null, null);
				Utils.log("Deleted DiffuseFactors " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public void addDiffuseFactor(int _type, double _factor) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues values = new ContentValues(); 
				values.put("Type", _type); 
				values.put("Factor", _factor);

				// As with the other adds, the logged value is the row ID from insert, or -1 on
				// failure.
				long rowCount = db.insert("diffuse_factor", null, values);
				Utils.log("Added DiffuseFactor " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public double getDiffuseFactor(int _type) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			Cursor oCursor = null;
			double result = 0;
			try {
                // Same lookup shape as getReflectionFactor but against diffuse_factor; a missing
                // type yields 0.
                oCursor = db.query("diffuse_factor",
                        new String[]{"Factor"}, "Type = " + _type, null,
                        null, null, null);
                if (oCursor.moveToFirst()) {
                    result = oCursor.getDouble(0);
                }
			} finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                db.close();
            }
			return result;
		}
	}

	
	// SENSITIVITY FACTOR

	public void deleteSensitivityFactors() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				long rowCount = db.delete("sensitivity_factor", null, null);
				Utils.log("Deleted SensitivityFactors " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public void addSensitivityFactor(int _type, double _factor) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues values = new ContentValues(); 
				values.put("Type", _type); 
				values.put("Factor", _factor);

				// Appends a sensitivity row keyed by _type; existing rows for that type stay in
				// place.
				long rowCount = db.insert("sensitivity_factor", null, values);
				Utils.log("Added SensitivityFactor " + (int)rowCount);
			} finally {
				db.close();
			}
		}
	}

	public double getSensitivityFactor(int _type) {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(
					m_Database, Context.MODE_PRIVATE, null);
			Cursor oCursor = null;
			double result = 0;
			try {
                // Reads the first Factor for the type; an empty table or unknown type leaves
                // result at 0.
                oCursor = db.query("sensitivity_factor",
                        new String[]{"Factor"}, "Type = " + _type, null,
                        null, null, null);
                if (oCursor.moveToFirst()) {
                    result = oCursor.getDouble(0);
                }
			} finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                db.close();
            }
			return result;
		}
	}
}
