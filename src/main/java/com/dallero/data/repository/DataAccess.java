/*
 * Creates and migrates the app's local SQLite database so that every DataAccess instance finds the
 * current schema in place. The constructor holds the shared LockDB monitor while it probes for the
 * preferences table. It runs the full create script only when that probe fails, and then it runs
 * the migration chain. The chain reads a stored version number, runs in ascending order each
 * numbered step whose target is above that number, and stores the returned version after each
 * step. Each step opens the database file by name, issues its DDL and closes the file in a finally
 * block.
 */
package com.dallero.data.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class DataAccess 
{
	/**
	 * File name passed to every openOrCreateDatabase call and to deleteDatabase. It is public,
	 * static and not final, so assigning it redirects every later open, create and delete to a
	 * different file.
	 */
	public static String Database = "dorsalor.db";
	/**
	 * Context used to open, create and delete the database file and to build the preferences
	 * helper. It is assigned in the constructor before any of those calls, and every method here
	 * dereferences it.
	 */
	private Context m_Context;

	/**
	 * All schema work runs synchronously on the calling thread, so building an instance can take
	 * as long as every pending migration step. An exception from any step propagates out of this
	 * constructor.
	 */
	public DataAccess(Context ctx)
	{
		// Holding LockDB across the probe, the create script and the chain makes them one unit for
		// any other thread that synchronizes on the same object. Steps 2 to 16 take the same
		// monitor again, which Java allows because intrinsic locks are reentrant.
		synchronized(DorsalorApplication.LockDB)
		{
			// Must be assigned before tableExists runs, because the probe and every step use
			// m_Context to open the file.
			m_Context = ctx;
	
			// Avoids database double creation by two or more threads.
			
			if (!tableExists())
			{
				// Builds the base tables, including preferences, which tableExists looks for. The
				// migration chain still runs afterwards, so a fresh database ends up with the base
				// schema plus every step.
				createDatabase();
			}		
			
			// Runs on every construction. When the stored version is already 21, every check in
			// the chain fails and no step runs.
			updateDatabase();
		}		
	}
	
	/**
	 * Applies the schema steps in ascending order. The version is kept in the preferences table
	 * of this same database, and each step returns the version it reached.
	 */
	private void updateDatabase()
	{
		UtilsSharedPreferences prefs = new UtilsSharedPreferences(m_Context);
		
		// A default of 1 means a database with no stored version is treated as needing every step
		// from 2 upward. For example, a freshly created database runs steps 2, 3, 4, then 6
		// through 21 in turn.
		int newVersion = prefs.getInt(GlobalConstants.PREF_KEY_DB_VERSION, 1);

		// Each check compares against the step's target number, and the step's return value
		// becomes newVersion. A stored 9 therefore skips every check up to and including the one
		// for 9, and the first step to run is updateDatabase10.
		if (newVersion < 2 )
		{		
			newVersion = updateDatabase2();
			// Storing after each step, not once at the end, means a failure partway through the
			// chain leaves the earlier steps recorded. The next construction resumes at the first
			// unfinished step. A step that applied some of its statements before throwing is not
			// recorded.
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 3 )
		{
			newVersion = updateDatabase3();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 4 )
		{
			newVersion = updateDatabase4();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		// A stored 4 or 5 both satisfy this check, so either goes straight to updateDatabase6.
		if (newVersion < 6 )
		{
			newVersion = updateDatabase6();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 7 )
		{		
			newVersion = updateDatabase7();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 8 )
		{		
			newVersion = updateDatabase8();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 9 )
		{		
			newVersion = updateDatabase9();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}
		
		if (newVersion < 10 )
		{		
			newVersion = updateDatabase10();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}
		
		if (newVersion < 11 )
		{		
			newVersion = updateDatabase11();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}
		
		if (newVersion < 12 )
		{		
			newVersion = updateDatabase12();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 13 )
		{		
			newVersion = updateDatabase13();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 14 )
		{		
			newVersion = updateDatabase14();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 15 )
		{		
			newVersion = updateDatabase15();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

		if (newVersion < 16 )
		{
			newVersion = updateDatabase16();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}
		
		if (newVersion < 17 )
		{
			newVersion = updateDatabase17();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}
		
		if (newVersion < 18 )
		{
			newVersion = updateDatabase18();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}
		
		if (newVersion < 19 )
		{
			newVersion = updateDatabase19();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}
		
		if (newVersion < 20 )
		{
			newVersion = updateDatabase20();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}
		
		if (newVersion < 21 )
		{
			// Fresh databases also pass through this whole chain. The create script and all the
			// steps together therefore define the final schema, and a new step needs its own check
			// here with a higher target.
			newVersion = updateDatabase21();
			prefs.putInt(GlobalConstants.PREF_KEY_DB_VERSION, newVersion);
		}

	}
		
	/**
	 * Reports whether a query on the preferences table succeeds. openOrCreateDatabase creates an
	 * empty file when none exists, so a missing file becomes a file with no tables, and it is the
	 * query that fails.
	 */
	private boolean tableExists()
	{
		SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
		Cursor c = null;
		boolean exists = false;
		try
		{
			// Which rows match the where clause is irrelevant. Only whether the query compiles and
			// runs is used as the signal.
			c = db.query("preferences", new String[] {"PrefId"} , 
					"PrefKey='DB'", null, null, null, null);
			exists = true;
		}
		catch (Exception ex)
		{			
			// Any exception counts as a missing table, which sends the constructor to
			// createDatabase. Every statement in that script uses "if not exists", so running it
			// over tables that already exist leaves them unchanged.
			exists = false;
		}
		finally
		{
			// The cursor stays null when the query threw, hence the check before closing. The
			// database handle is closed here as well, so each step opens its own handle.
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}

		return exists;
	}
	
	private void createDatabase()
	{
		Utils.log("CREATING DATABASE");
		
		SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
		
		try
		{
			// The account table holds the alert flags and the notification token. Later steps add
			// SPF and AccountType to it.
			db.execSQL("create table if not exists account(AccountUuid varchar(50) primary key, "
				+ "Email varchar(80), Password varchar(80), DeviceNotificationToken varchar(400), "
				+ "Backer integer, SunscreenAlert integer, ProtectionAlert integer, DailyReminder integer);");
	
			// The user table starts with these columns. Steps 2, 6, 7 and 21 add further columns
			// to it.
			db.execSQL("create table if not exists user(UserUuid varchar(50) primary key, "
				+ "AccountUuid varchar(50), Name varchar(80), YearOfBirth integer, Gender integer, "
				+ "HairColor integer, WristbandUUID varchar(50), Photo varchar(200));");
					
			// This is the table tableExists probes. If this statement were renamed or removed,
			// every construction would rerun the create script.
			db.execSQL("create table if not exists preferences(PrefId integer primary key autoincrement, PrefKey varchar(100), " +
					"PrefValue text, PrefType int);");
			
			// This uv_data_info layout is dropped and recreated by steps 15, 16 and 19. On any
			// database that finishes the chain, only the step 19 layout remains, and the same
			// holds for uv_data below.
			db.execSQL("create table if not exists uv_data_info(UVDataInfoId integer primary key autoincrement, " +
					"GreenwichSolarNoonTimeUTC varchar(50), AppUtcTimezoneAndDstInSec int, Dst int, ExpectedCloudUpdate varchar(10), " +
					"ExpectedSkyUpdate varchar(10), InputfileUVCreatedUTC varchar(50), InputfileCloudCreatedUTC varchar(50), LatitudeResolution double, " +
					"LocalNoonTimeLocalTime " +
					"varchar(30), LocalNoonTimeUTC varchar(30), LongitudeResolution double, SkyAge int, " +
					"TimeZoneId varchar(50), TimeZoneName varchar(50), TimezoneUtc int, UvIndexLatitude double, " +
					"UvIndexLongitude double, LocationCountry varchar(80), LocationCity varchar(80), " +
					"Downloaded varchar(30), Latitude double, Longitude double);");

			db.execSQL("create table if not exists uv_data(UVDataId integer primary key autoincrement, UVDataInfoId int, " +
					"DmiTime varchar(10), LocalTime varchar(10), " +
					"UvClearSky double, UvCloudCorrected double);");
			
			db.execSQL("create table if not exists uv_armband_data(ArmBandDataId integer primary key autoincrement, TimeSeconds int, AvgReading  double, " +
					"SamplingIntervalSeconds int, AccumulatedSedDoseToday double, UserUuidFKey varchar(50), FOREIGN KEY (UserUuidFKey) REFERENCES user(UserUuid));");

			db.execSQL("create table if not exists protection_level(ProtectionLevelId integer primary key autoincrement, HairColor int, "
					+ "AgeType int, "
					+ "Level double);");		

			db.execSQL("create table if not exists tan_level(TanLevelId integer primary key autoincrement, Tanning int, Factor double);");		

			db.execSQL("create table if not exists reflection_factor(ReflectionFactorId integer primary key autoincrement, Type int, Factor double);");		

			// Step 4 adds Day to interval, and step 13 adds ShadowStart and ShadowStop.
			db.execSQL("create table if not exists interval(IntervalId integer primary key autoincrement, Start double, Stop double);");		
			
			db.execSQL("create table if not exists selected_reflection(SelectedReflectionId integer primary key autoincrement, Day varchar(10), Type int);");		

			// Step 12 empties this table and adds Language, and step 14 adds AnalyticsTitle.
			db.execSQL("create table if not exists advice(AdviceId integer primary key autoincrement, Title varchar(255), TextContent text);");		
		}
		finally
		{
			// Closing in finally releases the handle even when a statement throws. The exception
			// still propagates out of the constructor.
			db.close();
		}
	}
	
	/**
	 * Removes the whole database file without taking LockDB. A failure is only logged, so callers
	 * get no signal. The next DataAccess construction finds no preferences table and recreates the
	 * schema.
	 */
	public void deleteDatabase()
	{
		try
		{
			m_Context.deleteDatabase(Database);
		}
		catch (Exception ex)
		{
			Utils.log("Count not delete database " + ex.getMessage());
		}
	}

	/**
	 * Each step returns its own number as a constant, and updateDatabase stores that value. The
	 * steps are public, so they can also be called outside the chain, and steps up to 16 take
	 * LockDB themselves.
	 */
	public int updateDatabase2()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				// SQLite rejects ADD for a column that already exists, so running a step a second
				// time throws. Only the stored version keeps steps from rerunning.
				db.execSQL("alter table user ADD TanLevel int DEFAULT 0;");
				Utils.log("Database updated to version 2");
			}
			finally
			{
				db.close();
			}
			
			return 2;
		}
	}
	
	public int updateDatabase3()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("alter table account ADD SPF int DEFAULT 0;");
				Utils.log("Database updated to version 3");
			}
			finally
			{
				db.close();
			}
			
			return 3;
		}
	}

	public int updateDatabase4()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				// The DEFAULT gives existing rows the same value as the literal rather than null.
				db.execSQL("alter table interval ADD Day varchar(10) DEFAULT '';");
				Utils.log("Database updated to version 4");
			}
			finally
			{
				db.close();
			}
			
			return 4;
		}
	}
	
	// No version 5
	
	public int updateDatabase6()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("alter table user ADD Sensitivity int DEFAULT 0;");
				Utils.log("Database updated to version 6");
			}
			finally
			{
				db.close();
			}
			
			return 6;
		}
	}	


	public int updateDatabase7()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("alter table user ADD ArmBandConnectionTimestamp int DEFAULT 0;");
				Utils.log("Database updated to version 7");
			}
			finally
			{
				db.close();
			}
			
			return 7;
		}
	}
	
	public int updateDatabase8()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("create table if not exists diffuse_factor(DiffuseFactorId integer primary key autoincrement, Type int, Factor double);");
				Utils.log("Database updated to version 8");
			}
			finally
			{
				db.close();
			}
			
			return 8;
		}
	}

	public int updateDatabase9()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("create table if not exists sensitivity_factor(SensitivityFactorId integer primary key autoincrement, Type int, Factor double);");
				Utils.log("Database updated to version 9");
			}
			finally
			{
				db.close();
			}
			
			return 9;
		}
	}
	
	public int updateDatabase10()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("create table if not exists spf_interval(SPFIntervalId integer primary key autoincrement, SPFDate varchar(10), "
						+ "Start integer, Stop integer, SPF integer);");
				Utils.log("Database updated to version 10");
			}
			finally
			{
				db.close();
			}
			
			return 10;
		}
	}

	public int updateDatabase11()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("alter table account ADD AccountType int DEFAULT 0;");
				Utils.log("Database updated to version 11");
			}
			finally
			{
				db.close();
			}
			
			return 11;
		}
	}

	public int updateDatabase12()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				// Deletes every advice row before adding Language, so no existing row is left with
				// a null Language. The table is empty after this step.
				int numRowsDeleted = db.delete("advice", null, null);
				Utils.log("Deleted Advice " + numRowsDeleted);
				db.execSQL("alter table advice ADD Language varchar(255);");
				Utils.log("Database updated to version 12");
			}
			finally
			{
				db.close();
			}
			
			return 12;
		}
	}

	public int updateDatabase13()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				// Neither column has a DEFAULT, so existing interval rows get null in both.
				db.execSQL("alter table interval ADD ShadowStart double;");
				db.execSQL("alter table interval ADD ShadowStop double;");
				Utils.log("Database updated to version 13");
			}
			finally
			{
				db.close();
			}
			
			return 13;
		}
	}

	public int updateDatabase14()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("alter table advice ADD AnalyticsTitle varchar(100);");
				Utils.log("Database updated to version 14");
			}
			finally
			{
				db.close();
			}
			
			return 14;
		}
	}
	
	public int updateDatabase15()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				// Dropping both UV tables discards every stored row in them. The recreate below
				// then always builds the new layout, because "if not exists" finds nothing.
				db.execSQL("DROP TABLE IF EXISTS uv_data_info;");
				db.execSQL("DROP TABLE IF EXISTS uv_data;");
				
				// Compared with the create script, this layout adds Date and drops most of the
				// timing, resolution and timezone columns, keeping LocalNoonTimeUTC.
				db.execSQL("create table if not exists uv_data_info(UVDataInfoId integer primary key autoincrement, " +
						"Date varchar(10), ExpectedCloudUpdate varchar(10), " +
						"ExpectedSkyUpdate varchar(10), " +
						" LocalNoonTimeUTC varchar(30), LocationCountry varchar(80), " +
						"LocationCity varchar(80), " +
						"Downloaded varchar(30), Latitude double, Longitude double);");

				// uv_data gains UVDataType and Downloaded in this layout.
				db.execSQL("create table if not exists uv_data(UVDataId integer primary key autoincrement, UVDataInfoId int, " +
						"DmiTime varchar(10), LocalTime varchar(10), " +
						"UvClearSky double, UvCloudCorrected double, UVDataType int, Downloaded varchar(30));");
				Utils.log("Database updated to version 15");
			}
			finally
			{
				db.close();
			}
			
			return 15;
		}
	}

	public int updateDatabase16()
	{
		synchronized(DorsalorApplication.LockDB)
		{
			SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			
			try
			{
				db.execSQL("DROP TABLE IF EXISTS uv_data_info;");
				db.execSQL("DROP TABLE IF EXISTS uv_data;");
				
				// Same as step 15 except that LocalNoonTimeLocalTime replaces LocalNoonTimeUTC.
				// The drop above again empties both tables.
				db.execSQL("create table if not exists uv_data_info(UVDataInfoId integer primary key autoincrement, " +
						"Date varchar(10), ExpectedCloudUpdate varchar(10), " +
						"ExpectedSkyUpdate varchar(10), " +
						" LocalNoonTimeLocalTime varchar(30), LocationCountry varchar(80), " +
						"LocationCity varchar(80), " +
						"Downloaded varchar(30), Latitude double, Longitude double);");

				db.execSQL("create table if not exists uv_data(UVDataId integer primary key autoincrement, UVDataInfoId int, " +
						"DmiTime varchar(10), LocalTime varchar(10), " +
						"UvClearSky double, UvCloudCorrected double, UVDataType int, Downloaded varchar(30));");
				Utils.log("Database updated to version 16");
			}
			finally
			{
				db.close();
			}
			
			return 16;
		}
	}
		
		
	/**
	 * Steps 17 onward do not take LockDB themselves. When called from the chain, they still run
	 * under the monitor the constructor holds.
	 */
	public int updateDatabase17()
	{
		SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

		try
		{
			// weather_data is the parent row, and each daily or hourly item points to it through
			// WeatherDataIdFK.
			db.execSQL("create table if not exists weather_data(WeatherDataId integer primary key autoincrement, "
			+ "latitude double, longitude double, downloaded varchar(30), hourly_weather_data_summary varchar(100), "
			+ "hourly_weather_data_icon varchar(50), daily_weather_data_summary varchar(100), daily_weather_data_icon varchar(50));");
	
			db.execSQL("create table if not exists daily_weather_data_item(DailyWeatherDataId integer primary key autoincrement, WeatherDataIdFK int, " 
					+ "apparentTemperatureMax REAL, apparentTemperatureMaxTime int, apparentTemperatureMin REAL, apparentTemperatureMinTime int, " 
					+ "cloudCover REAL, dewPoint REAL, humidity REAL, icon varchar(50), moonPhase REAL, ozone REAL, precipIntensity REAL, precipIntensityMax REAL, "
					+ "precipProbability REAL, pressure REAL, summary varchar(100), sunriseTime int, sunsetTime int, temperatureMax REAL, "
					+ "temperatureMaxTime int, temperatureMin REAL, temperatureMinTime int, time int, visibility REAL, windBearing REAL, "
					+ "windSpeed REAL, FOREIGN KEY (WeatherDataIdFK) REFERENCES user(WeatherDataId));");		

			db.execSQL("create table if not exists hourly_weather_data_item(HourlyWeatherDataId integer primary key autoincrement, WeatherDataIdFK int, " 
				+ "apparentTemperature REAL, cloudCover REAL, dewPoint REAL, humidity REAL,  icon varchar(50), ozone REAL, precipIntensity REAL, "
				+ "precipProbability REAL, pressure REAL, summary varchar(100), temperature REAL, time int, visibility REAL, "
				+ "windBearing REAL, windSpeed REAL, FOREIGN KEY (WeatherDataIdFK) REFERENCES user(WeatherDataId));");		

			Utils.log("Database updated to version 17");
		}
		finally
		{
			db.close();
		}
		
		return 17;
	}

	public int updateDatabase18()
	{
		SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

		try
		{
			// Drops all three weather tables so the recreate below adds the timezone column to
			// weather_data. The two item tables come back with the same columns as in step 17.
			db.execSQL("DROP TABLE IF EXISTS weather_data;");
			db.execSQL("DROP TABLE IF EXISTS daily_weather_data_item;");
			db.execSQL("DROP TABLE IF EXISTS hourly_weather_data_item;");
			
			db.execSQL("create table if not exists weather_data(WeatherDataId integer primary key autoincrement, "
			+ "latitude double, timezone varchar(50), longitude double, downloaded varchar(30), hourly_weather_data_summary varchar(100), "
			+ "hourly_weather_data_icon varchar(50), daily_weather_data_summary varchar(100), daily_weather_data_icon varchar(50));");
	
			db.execSQL("create table if not exists daily_weather_data_item(DailyWeatherDataId integer primary key autoincrement, WeatherDataIdFK int, " 
					+ "apparentTemperatureMax REAL, apparentTemperatureMaxTime int, apparentTemperatureMin REAL, apparentTemperatureMinTime int, " 
					+ "cloudCover REAL, dewPoint REAL, humidity REAL, icon varchar(50), moonPhase REAL, ozone REAL, precipIntensity REAL, precipIntensityMax REAL, "
					+ "precipProbability REAL, pressure REAL, summary varchar(100), sunriseTime int, sunsetTime int, temperatureMax REAL, "
					+ "temperatureMaxTime int, temperatureMin REAL, temperatureMinTime int, time int, visibility REAL, windBearing REAL, "
					+ "windSpeed REAL, FOREIGN KEY (WeatherDataIdFK) REFERENCES user(WeatherDataId));");		

			db.execSQL("create table if not exists hourly_weather_data_item(HourlyWeatherDataId integer primary key autoincrement, WeatherDataIdFK int, " 
				+ "apparentTemperature REAL, cloudCover REAL, dewPoint REAL, humidity REAL,  icon varchar(50), ozone REAL, precipIntensity REAL, "
				+ "precipProbability REAL, pressure REAL, summary varchar(100), temperature REAL, time int, visibility REAL, "
				+ "windBearing REAL, windSpeed REAL, FOREIGN KEY (WeatherDataIdFK) REFERENCES user(WeatherDataId));");		

			Utils.log("Database updated to version 18");
		}
		finally
		{
			db.close();
		}
		
		return 18;
	}
	
	public int updateDatabase19()
	{
		SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
		
		try
		{
			db.execSQL("DROP TABLE IF EXISTS uv_data_info;");
			db.execSQL("DROP TABLE IF EXISTS uv_data;");
			
			// Adds UVCreatedLocalTime to the step 16 layout. As in steps 15 and 16, every UV row
			// stored before this step is lost.
			db.execSQL("create table if not exists uv_data_info(UVDataInfoId integer primary key autoincrement, " +
					"Date varchar(10), ExpectedCloudUpdate varchar(10), " +
					"ExpectedSkyUpdate varchar(10)," +
					"UVCreatedLocalTime varchar(30), LocalNoonTimeLocalTime varchar(30), LocationCountry varchar(80), " +
					"LocationCity varchar(80), " +
					"Downloaded varchar(30), Latitude double, Longitude double);");

			db.execSQL("create table if not exists uv_data(UVDataId integer primary key autoincrement, UVDataInfoId int, " +
					"DmiTime varchar(10), LocalTime varchar(10), " +
					"UvClearSky double, UvCloudCorrected double, UVDataType int, Downloaded varchar(30));");
			
			Utils.log("Database updated to version 19");
		}
		finally
		{
			db.close();
		}
		
		return 19;
	}
	
	public int updateDatabase20()
	{
		SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
		
		try
		{
			// Every table in this step is dropped before it is created. "If not exists" then
			// always builds the new layout, and any earlier rows in these tables are discarded.
			db.execSQL("DROP TABLE IF EXISTS program;");
			db.execSQL("create table if not exists program(LocalProgramId integer primary key autoincrement, "
					+ "ProgramId varchar(50), LastModified varchar(23), AdsThrottle int, Language varchar(10), "
					+ "LogInScreenLogo varchar(250), LogoWatch varchar(250), LogoPoweredBy varchar(250), WebSiteURL varchar(300));");

			db.execSQL("DROP TABLE IF EXISTS content_page;");
			db.execSQL("create table if not exists content_page(LocalContentPageId integer primary key autoincrement, "
					+ "PageId varchar(20), Title varchar(100), AnalyticsTitle varchar(100), AdviceSortOrder int, TextContent text, "
					+ "ShowOnAdvice int, Language varchar(10));");

			db.execSQL("DROP TABLE IF EXISTS media;");
			db.execSQL("create table if not exists media(LocalMediaId integer primary key autoincrement, "
					+ "MediaName varchar(100), MediaUrl varchar(400), Modified varchar(23), ContainerId varchar(50), ContainerType varchar(50));");

			db.execSQL("DROP TABLE IF EXISTS button;");
			db.execSQL("create table if not exists button(LocalButtonId integer primary key autoincrement, "
					+ "ButtonText varchar(80), ButtonType varchar(50), ContentId varchar(50), LocatedOnPageId varchar(50), "
					+ "ShowBackButton int);");

			db.execSQL("DROP TABLE IF EXISTS menu_item;");
			db.execSQL("create table if not exists menu_item(LocalMenuItemId integer primary key autoincrement, "
					+ "MenuId varchar(50), AnalyticsTitle varchar(100), MenuExternalLink varchar(300), MenuTitle varchar(100), "
					+ "MenuLogo varchar(300), SortOrder int, MenuContentId varchar(400), MenuType varchar(30));");

			// ad_shown below holds only an AdId per row, alongside the full ad definitions in this
			// table.
			db.execSQL("DROP TABLE IF EXISTS ad;");
			db.execSQL("create table if not exists ad(LocalAdId integer primary key autoincrement, "
					+ "AdId varchar(50), AdType varchar(20), AdImageURL varchar(300), Weight int, "
					+ "ShowUntil varchar(23), ShowOnScreen varchar(300), AdLocation varchar(10), CloseButtonPosition varchar(20), "
					+ "CloseOnScreen int, UseInternalBrowser int, GoToURL varchar(400));");

			db.execSQL("DROP TABLE IF EXISTS ad_shown;");
			db.execSQL("create table if not exists ad_shown(LocalAdShownId integer primary key autoincrement, "
					+ "AdId varchar(50));");

			db.execSQL("DROP TABLE IF EXISTS video;");
			db.execSQL("create table if not exists video(LocalVideoId integer primary key autoincrement, "
					+ "VideoId varchar(50), Title varchar(150), AnalyticsTitle varchar(100), VideoURL varchar(300), "
					+ "ShowOnAdvice int, AdviceSortOrder int);");

			Utils.log("Database updated to version 20");
		}
		finally
		{
			db.close();
		}
		
		return 20;
	}

	
	public int updateDatabase21()
	{
		SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
		
		try
		{
			// fitzpatrick is dropped and rebuilt, so its rows do not survive this step.
			db.execSQL("DROP TABLE IF EXISTS fitzpatrick;");
			db.execSQL("create table if not exists fitzpatrick(Id integer primary key autoincrement, "
					+ "EyeColor int, Freckles int, HairColor int, SkinColor int, SkinResponseToSun int, "
					+ "SkinSensitivity int, SkinTan int, Question1 int, Question2 int, Question3 int, Question4 int, Question5 int);");
			
			// Six user columns are added one by one. If any ALTER throws, the earlier ones stay
			// applied while version 21 is not stored, and a rerun then fails on the first
			// duplicate column.
			db.execSQL("alter table user ADD SunscreenAlert int DEFAULT 0");
			db.execSQL("alter table user ADD ProtectionAlert int DEFAULT 0");
			db.execSQL("alter table user ADD SunsenseDeviceType int DEFAULT 0");
			db.execSQL("alter table user ADD DeviceDoseAlert int DEFAULT 0");
			db.execSQL("alter table user ADD DeviceReapplyAlert int DEFAULT 0");
			db.execSQL("alter table user ADD SkinTypeDecimal int DEFAULT 0");

			// The coin_interval layout built here includes UserUUID, together with the shadow and
			// Day columns that interval gained through steps 4 and 13.
			db.execSQL("create table if not exists coin_interval(CIntervalId integer primary key autoincrement, Start double, Stop double, ShadowStart double, ShadowStop double, Day varchar(10), UserUUID varchar(50));");		

			// Unlike the alerts above, CoinUUID has no DEFAULT, so existing user rows get null.
			db.execSQL("alter table user ADD CoinUUID varchar(50);");
			db.execSQL("create table if not exists coin_interval(CIntervalId integer primary key autoincrement, Start double, Stop double, ShadowStart double, ShadowStop double, Day varchar(10));");
			
			// coin_reading_uvi stores each reading with both CoinTime and RealTime, keyed to a
			// user by UserUUID.
			db.execSQL("create table if not exists coin_reading_uvi(CreadingUviId integer primary key autoincrement, "
					+ "Uvi double, CoinTime int, RealTime integer, UserUUID varchar(50))");
		}
		finally
		{
			db.close();
		}
		
		return 21;
	}
}
