/*
 * Stores a weather snapshot and its daily and hourly item lists in a SQLite database, and rebuilds
 * it. insertWeatherData writes one row to weather_data, then uses that row's id as WeatherDataIdFK
 * for every item row. getWeatherData reads the first weather_data row and loads the items whose
 * WeatherDataIdFK equals its id. deleteAllWeatherData empties all three tables. Each public method
 * opens the database and closes it inside a block synchronized on the lock object; the private
 * helpers only use the handle they are given and never close it.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.weather.DailyWeatherData;
import com.dallero.data.entity.weather.DailyWeatherDataItem;
import com.dallero.data.entity.weather.HourlyWeatherData;
import com.dallero.data.entity.weather.HourlyWeatherDataItem;
import com.dallero.data.entity.weather.WeatherData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherRepository {
    /**
     * Name of the database file passed to openOrCreateDatabase on every call; no handle is kept
     * open between calls.
     */
    private String Database;
    private Context m_Context;
    /**
     * Monitor for all database access here; synchronized uses object identity, so only callers
     * holding the same String instance are serialized with each other.
     */
    private String LockDB;

    public WeatherRepository(String db, Context context, String lock) {
        Database = db;
        m_Context = context;
        LockDB = lock;
    }

    /**
     * Returns null when weather_data has no rows.
     */
    public WeatherData getWeatherData() {
        return getAllWeatherData();
    }

    /**
     * On return, weatherData.WeatherDataId and each item's id field hold the row ids the inserts
     * produced. The daily, hourly and their data lists must be non-null, since they are read
     * without checks.
     */
    public void insertWeatherData(WeatherData weatherData) {

        synchronized (LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, SQLiteDatabase.OPEN_READWRITE, null);
            try {

                ContentValues values = new ContentValues();

                values.put("latitude", weatherData.latitude);
                values.put("longitude", weatherData.longitude);
                // The same pattern is used to parse the value back in getAllWeatherData, so the
                // two must change together. It has no milliseconds, so 12:30:45.678 is stored and
                // read back as 12:30:45.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String date = s.format(weatherData.downloaded.getTime());
                values.put("downloaded", date);
                values.put("timezone", weatherData.timezone);
                values.put("hourly_weather_data_summary", weatherData.hourly.summary);
                values.put("hourly_weather_data_icon", weatherData.hourly.icon);
                values.put("daily_weather_data_summary", weatherData.daily.summary);
                values.put("daily_weather_data_icon", weatherData.daily.icon);

                // SQLiteDatabase.insert returns the new rowid, or -1 on failure; that value is
                // used as the foreign key for the items below either way.
                int id = (int)db.insert("weather_data", null, values);

                weatherData.WeatherDataId = id;

                // Only the item inserts run inside the transaction; the parent row above is
                // already committed by the time it starts.
                db.beginTransaction();

                for (DailyWeatherDataItem data : weatherData.daily.data) {
                    addDailyData(db, id, data);
                }

                for (HourlyWeatherDataItem data : weatherData.hourly.data) {
                    addHourlyData(db, id, data);
                }

                db.setTransactionSuccessful();
                db.endTransaction();

            } finally {
                db.close();
            }
        }
    }

    /**
     * Reads every daily row linked to WeatherDataId, using the caller's open handle. The query has
     * no ORDER BY, so items come back in whatever order SQLite returns them, not necessarily
     * insert order.
     */
    private ArrayList<DailyWeatherDataItem> getDailyWeatherData(SQLiteDatabase db, int WeatherDataId) {
        ArrayList<DailyWeatherDataItem> retVal = new ArrayList<DailyWeatherDataItem>();
        Cursor cursor = null;

        try {
            // The column list is one comma-separated string, which ends up verbatim in the SELECT.
            // The getX indexes below follow its order, so adding or moving a column means
            // renumbering them. For example, icon is the ninth name and is read with getString(8).
            cursor = db.query("daily_weather_data_item", new String[]{"DailyWeatherDataId,apparentTemperatureMax,apparentTemperatureMaxTime,apparentTemperatureMin,apparentTemperatureMinTime, cloudCover , dewPoint , humidity , icon , moonPhase , ozone , precipIntensity , precipIntensityMax , precipProbability , pressure , summary , sunriseTime , sunsetTime , temperatureMax , temperatureMaxTime , temperatureMin," +
                    " temperatureMinTime , time , visibility , windBearing , windSpeed"}, "WeatherDataIdFK = " + WeatherDataId , null, null, null, null);

            // moveToFirst returns false on an empty result, so the loop body never runs and an
            // empty list is returned.
            for(boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext())
            {
                DailyWeatherDataItem daily = new DailyWeatherDataItem();

                daily.DailyWeatherDataId = cursor.getInt(0);
                daily.apparentTemperatureMax = cursor.getFloat(1);
                daily.apparentTemperatureMaxTime = cursor.getLong(2);
                daily.apparentTemperatureMin = cursor.getFloat(3);
                daily.apparentTemperatureMinTime = cursor.getLong(4);
                daily.cloudCover = cursor.getFloat(5);
                daily.dewPoint = cursor.getFloat(6);
                daily.humidity = cursor.getFloat(7);
                daily.icon = cursor.getString(8);
                daily.moonPhase = cursor.getFloat(9);
                daily.ozone = cursor.getFloat(10);
                daily.precipIntensity = cursor.getFloat(11);
                daily.precipIntensityMax = cursor.getFloat(12);
                daily.precipProbability = cursor.getFloat(13);
                daily.pressure = cursor.getFloat(14);
                daily.summary = cursor.getString(15);
                daily.sunriseTime = cursor.getLong(16);
                daily.sunsetTime = cursor.getLong(17);
                daily.temperatureMax = cursor.getFloat(18);
                daily.temperatureMaxTime = cursor.getLong(19);
                daily.temperatureMin = cursor.getFloat(20);
                daily.temperatureMinTime = cursor.getLong(21);
                daily.time = cursor.getLong(22);
                daily.visibility = cursor.getFloat(23);
                daily.windBearing = cursor.getFloat(24);
                daily.windSpeed = cursor.getFloat(25);

                retVal.add(daily);
            }
        }
        finally {
            if (null != cursor)
                cursor.close();
        }

        return retVal;
    }

    /**
     * Same scheme as getDailyWeatherData, with the hourly table and its sixteen columns.
     */
    private ArrayList<HourlyWeatherDataItem> getHourlyWeatherData(SQLiteDatabase db, int WeatherDataId) {
        ArrayList<HourlyWeatherDataItem> retVal = new ArrayList<HourlyWeatherDataItem>();
        Cursor cursor = null;

        try {
            // Indexes below follow this string's order: time is the thirteenth name and is read
            // with getLong(12).
            cursor = db.query("hourly_weather_data_item", new String[]{"HourlyWeatherDataId, apparentTemperature, cloudCover, dewPoint, humidity,  icon, ozone, precipIntensity, precipProbability, pressure, summary, temperature, time, visibility, " +
                    "windBearing, windSpeed"}, "WeatherDataIdFK = " + WeatherDataId , null, null, null, null);

            for(boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext())
            {
                HourlyWeatherDataItem hourly = new HourlyWeatherDataItem();

                hourly.HourlyWeatherDataId = cursor.getInt(0);
                hourly.apparentTemperature = cursor.getFloat(1);
                hourly.cloudCover = cursor.getFloat(2);
                hourly.dewPoint = cursor.getFloat(3);
                hourly.humidity = cursor.getFloat(4);
                hourly.icon = cursor.getString(5);
                hourly.ozone = cursor.getFloat(6);
                hourly.precipIntensity = cursor.getFloat(7);
                hourly.precipProbability = cursor.getFloat(8);
                hourly.pressure = cursor.getFloat(9);
                hourly.summary = cursor.getString(10);
                hourly.temperature = cursor.getFloat(11);
                hourly.time = cursor.getLong(12);
                hourly.visibility = cursor.getFloat(13);
                hourly.windBearing = cursor.getFloat(14);
                hourly.windSpeed = cursor.getFloat(15);

                retVal.add(hourly);
            }
        }
        finally {
            if (null != cursor)
                cursor.close();
        }

        return retVal;
    }

    /**
     * A null where-clause deletes every row. The three deletes are not wrapped in a transaction,
     * so each one commits on its own.
     */
    public void deleteAllWeatherData() {
        synchronized (LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, SQLiteDatabase.OPEN_READWRITE, null);
            try {
                db.delete("weather_data", null, null);
                db.delete("daily_weather_data_item", null, null);
                db.delete("hourly_weather_data_item", null, null);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Only the first row the query returns is used, and the query has no ORDER BY. With several
     * stored snapshots, any others are ignored.
     */
    private WeatherData getAllWeatherData() {

        synchronized (LockDB) {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, SQLiteDatabase.OPEN_READWRITE, null);
            Cursor cursor = null;
            WeatherData retVal = null;
            try {
                // Index order here matches the getX calls below: 0 is the id and 8 is timezone.
                cursor = db.query("weather_data", new String[]{"WeatherDataId, latitude, longitude, downloaded, hourly_weather_data_summary, hourly_weather_data_icon, daily_weather_data_summary, daily_weather_data_icon, timezone"}, null, null, null, null, null);

                if (cursor.moveToFirst()) {

                    // The nested hourly and daily holders are created here because the fields
                    // below are assigned straight into them.
                    retVal = new WeatherData();
                    retVal.hourly = new HourlyWeatherData();
                    retVal.daily = new DailyWeatherData();

                    retVal.WeatherDataId = cursor.getInt(0);
                    retVal.latitude = cursor.getDouble(1);
                    retVal.longitude = cursor.getDouble(2);
                    Calendar downloaded = Calendar.getInstance();
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                    // This runs after retVal already holds the id and coordinates. If parsing
                    // fails, control jumps to the catch, and the object is returned with only
                    // those fields set and no item lists.
                    Date d = s.parse(cursor.getString(3));
                    downloaded.setTime(d);

                    retVal.downloaded = downloaded;
                    retVal.hourly.summary = cursor.getString(4);
                    retVal.hourly.icon = cursor.getString(5);
                    retVal.daily.summary = cursor.getString(6);
                    retVal.daily.icon = cursor.getString(7);
                    retVal.timezone = cursor.getString(8);

                    // The children are read on the same open handle before the finally block
                    // closes it.
                    retVal.daily.data = getDailyWeatherData(db, retVal.WeatherDataId);
                    retVal.hourly.data = getHourlyWeatherData(db, retVal.WeatherDataId);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } finally {
                if (null != cursor)
                    cursor.close();
                db.close();
            }
            // Returns null if the table was empty; otherwise returns the object, complete or
            // partial as described above.
            return retVal;
        }
    }

    /**
     * Adds one daily item on the caller's handle, inside whatever transaction the caller has open.
     * It writes the new rowid, or -1, back into daily.DailyWeatherDataId.
     */
    private void addDailyData(SQLiteDatabase db, int WeatherDataIdFK, DailyWeatherDataItem daily) {
        ContentValues values = new ContentValues();
        values.put("WeatherDataIdFK", WeatherDataIdFK);
        values.put("apparentTemperatureMax",daily.apparentTemperatureMax);
        values.put("apparentTemperatureMaxTime", daily.apparentTemperatureMaxTime);
        values.put("apparentTemperatureMin", daily.apparentTemperatureMin);
        values.put("apparentTemperatureMinTime",daily.apparentTemperatureMinTime);
        values.put("cloudCover",daily.cloudCover);
        values.put("dewPoint",daily.dewPoint);
        values.put("humidity",daily.humidity);
        values.put("icon",daily.icon);
        values.put("moonPhase",daily.moonPhase);
        values.put("ozone",daily.ozone);
        values.put("precipIntensity",daily.precipIntensity);
        values.put("precipIntensityMax",daily.precipIntensityMax);
        values.put("precipProbability",daily.precipProbability);
        values.put("pressure",daily.pressure);
        values.put("summary",daily.summary);
        values.put("sunriseTime",daily.sunriseTime);
        values.put("sunsetTime",daily.sunsetTime);
        values.put("temperatureMax",daily.temperatureMax);
        values.put("temperatureMaxTime",daily.temperatureMaxTime);
        values.put("temperatureMin",daily.temperatureMin);
        values.put("temperatureMinTime",daily.temperatureMinTime);
        values.put("time",daily.time);
        values.put("visibility",daily.visibility);
        values.put("windBearing",daily.windBearing);
        values.put("windSpeed",daily.windSpeed);

        // The cast to int drops the high bits of the long rowid, so ids above Integer.MAX_VALUE
        // would not survive.
        daily.DailyWeatherDataId = (int)db.insert("daily_weather_data_item", null, values);
    }

    /**
     * Hourly counterpart of addDailyData. It sets hourly.HourlyWeatherDataId from the insert
     * result in the same way.
     */
    private void addHourlyData(SQLiteDatabase db, int WeatherDataIdFK, HourlyWeatherDataItem hourly) {
        ContentValues values = new ContentValues();
        values.put("WeatherDataIdFK", WeatherDataIdFK);
        values.put("apparentTemperature",hourly.apparentTemperature);
        values.put("cloudCover", hourly.cloudCover);
        values.put("dewPoint",hourly.dewPoint);
        values.put("humidity",hourly.humidity);
        values.put("icon",hourly.icon);
        values.put("ozone", hourly.ozone);
        values.put("precipIntensity",hourly.precipIntensity);
        values.put("precipProbability",hourly.precipProbability);
        values.put("pressure",hourly.pressure);
        values.put("summary",hourly.summary);
        values.put("temperature", hourly.temperature);
        values.put("time",hourly.time);
        values.put("visibility", hourly.visibility);
        values.put("windBearing",hourly.windBearing);
        values.put("windSpeed",hourly.windSpeed);

        hourly.HourlyWeatherDataId = (int) db.insert("hourly_weather_data_item", null, values);
    }
}
