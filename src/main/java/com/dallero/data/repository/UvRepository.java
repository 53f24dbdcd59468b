/*
 * Caches daily UV forecasts in SQLite, with one header row per forecast in uv_data_info and its
 * readings in uv_data. The two tables are linked by UVDataInfoId, and the readings are split into
 * a raw series and a processed series by UvDataType. The date readers first prune every row whose
 * Downloaded stamp is not from today, then build UVDataInfo objects with both series loaded on the
 * same open connection. The writers stamp each row with the current date-time, so what they add
 * survives that prune for the rest of the day.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every public method opens its own connection under DorsalorApplication.LockDB and closes it before
 * returning, so no handle outlives a call.
 */
public class UvRepository {

    /**
     * Name of the SQLite file that every method here opens with MODE_PRIVATE. It is public and
     * static, so reassigning it sends all later calls from every instance to another file.
     */
    public static String Database = "dorsalor.db";

    /**
     * Used only to open the database. Only getAllAvailableUvDates checks it for null; the other
     * methods would throw on a null context.
     */
    private Context m_Context = null;

    public UvRepository(Context context) {
        super();
        m_Context = context;
    }

    /**
     * Returns the forecast stored for the calendar day of isoDate, or null when no header row has
     * that Date. Only the first matching row is used. Its two reading lists are read before the
     * finally block closes the connection, because getUVData reuses this handle.
     */
    public UVDataInfo getUVDataInfo(String isoDate) {
        synchronized (DorsalorApplication.LockDB)
        {
            // The prune runs on its own connection and closes it before this method opens one, so
            // two handles are never open here at once.
            deleteUVDataInfoNotDownloadedToday();

            UVDataInfo result = null;

            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

            Cursor c = null;

            try
            {
                Calendar cal = Utils.parseToCalendar(isoDate);
                // Normalises any accepted input to a bare day, which must match the text stored in
                // the Date column exactly.
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd");
                String dateISOTime = dateFormat.format(cal.getTime());

                // The column list is one comma-separated string, and the indexes 0 to 10 read
                // below follow its order.
                c = db.query("uv_data_info", new String[] {"UVDataInfoId, ExpectedCloudUpdate, ExpectedSkyUpdate, UVCreatedLocalTime, LocalNoonTimeLocalTime,  LocationCountry, LocationCity, Downloaded, Date, Longitude, Latitude"}, "Date='" + dateISOTime + "'", null, null, null, null);

                if (c.moveToFirst()) {
                    result = new UVDataInfo();
                    result.UVDataInfoId = c.getInt(0);
                    result.ExpectedCloudUpdate = c.getString(1);
                    result.ExpectedSkyUpdate = c.getString(2);
                    result.UVCreatedLocalTime = c.getString(3);
                    result.LocalNoonTimeLocalTime = c.getString(4);
                    result.LocationCountry = c.getString(5);
                    result.LocationCity = c.getString(6);
                    result.Downloaded = c.getString(7);
                    result.Date = c.getString(8);
                    result.Longitude = c.getDouble(9);
                    result.Latitude = c.getDouble(10);

                    // Get the data
                    result.Data = getUVData(db, result.UVDataInfoId, UVData.UvDataTypeEnum.unprocessedUvData);
                    // Data holds the unprocessed series and Data15 the processed one. Each is an
                    // empty list when no readings of that type exist.
                    result.Data15 = getUVData(db, result.UVDataInfoId, UVData.UvDataTypeEnum.processedUvData);
                }

                return result;
            }
            finally {
                if (c != null)
                    c.close();

                db.close();
            }
        }
    }

    /**
     * Looks up the forecast for today's date as Utils reports it.
     */
    public UVDataInfo getUVDataInfo()
    {
        return getUVDataInfo(Utils.getCurrentDate());
    }

    /**
     * Holds no lock of its own, so callers must already hold LockDB; every caller shown does. A
     * row is kept only when the first ten characters of Downloaded equal getCurrentDate(). SQL
     * compares a null Downloaded as unknown, so such rows are never deleted. Each table is pruned
     * by its own stamp, not by its parent row.
     */
    private void deleteUVDataInfoNotDownloadedToday() {
        SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

        try{
            // Delete everything that was not downloaded today
            int deletedCount = db.delete("uv_data_info", "substr(Downloaded,1,10) != '" + Utils.getCurrentDate() + "'", null);
            Utils.log("Deleted UVDataInfo " + deletedCount);
            deletedCount = db.delete("uv_data", "substr(Downloaded,1,10) != '" + Utils.getCurrentDate() + "'", null);
            Utils.log("Deleted UVData " + deletedCount);
        }
        finally {
            db.close();
        }
    }

    /**
     * Returns one UVDataInfo per distinct Date after the prune, or an empty list when none remain.
     * When several header rows share a Date, only the first row the cursor yields is kept.
     */
    public ArrayList<UVDataInfo> getAllUVDataInfos()
    {
        synchronized (DorsalorApplication.LockDB)
        {
            ArrayList<UVDataInfo> results = new ArrayList<UVDataInfo>();

            deleteUVDataInfoNotDownloadedToday();

            ArrayList<String> dates = new ArrayList<String>();

            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

            Cursor c = null;

            try
            {
                // The first argument true makes the query DISTINCT, so each date is listed once.
                c = db.query(true, "uv_data_info", new String[] {"Date"}, null, null, null, null, null, null);

                for (boolean found = c.moveToFirst(); found; found = c.moveToNext()) {
                    dates.add(c.getString(0));
                }
            }
            finally {
                if (c != null)
                    c.close();

                db.close();
            }

            // The date list is fully read and its connection closed before this second connection
            // is opened.
            db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

            try
            {

                for (String date : dates)
                {
                    try
                    {
                        // The shared cursor variable is closed in the inner finally on every
                        // iteration, so each date's cursor is released before the next query.
                        c = db.query("uv_data_info", new String[] {"UVDataInfoId, ExpectedCloudUpdate, ExpectedSkyUpdate, UVCreatedLocalTime, LocalNoonTimeLocalTime,  LocationCountry, LocationCity, Downloaded, Date, Longitude, Latitude"}, "Date='"+date +"'", null, null, null, null);

                        if (c.moveToFirst()) {
                            UVDataInfo result = new UVDataInfo();
                            result.UVDataInfoId = c.getInt(0);
                            result.ExpectedCloudUpdate = c.getString(1);
                            result.ExpectedSkyUpdate = c.getString(2);
                            result.UVCreatedLocalTime = c.getString(3);
                            result.LocalNoonTimeLocalTime = c.getString(4);
                            result.LocationCountry = c.getString(5);
                            result.LocationCity = c.getString(6);
                            result.Downloaded = c.getString(7);
                            result.Date = c.getString(8);
                            result.Longitude = c.getDouble(9);
                            result.Latitude = c.getDouble(10);

                            result.Data = getUVData(db, result.UVDataInfoId, UVData.UvDataTypeEnum.unprocessedUvData);
                            result.Data15 = getUVData(db, result.UVDataInfoId, UVData.UvDataTypeEnum.processedUvData);

                            results.add(result);
                        }
                    }
                    finally {
                        if (c != null)
                            c.close();
                    }
                }

                return results;
            }
            finally {
                db.close();
            }

        }
    }

    /**
     * Reads the readings of one type for one header id, ordered by UVDataId. Uses the caller's
     * open handle and closes only its cursor, because the caller owns the connection.
     */
    private ArrayList<UVData> getUVData(SQLiteDatabase db, int id, UVData.UvDataTypeEnum type)
    {
        ArrayList<UVData> result = new ArrayList<UVData>();

        Cursor c = null;
        try {
            c = db.query("uv_data",
                    new String[] {"DmiTime, LocalTime, UvClearSky, UvCloudCorrected, UVDataId, Downloaded"},
                    "UVDataInfoId = " + id + " and UvDataType = " + type.getValue(), null, null, null, "UVDataId");

            for (boolean found = c.moveToFirst(); found; found = c.moveToNext()) {
                UVData data = new UVData();

                data.DmiTime = c.getString(0);
                data.LocalTime = c.getString(1);
                data.UvClearSky = c.getDouble(2);
                data.UvCloudCorrected = c.getDouble(3);
                data.UVDataId = c.getInt(4);
                data.Downloaded = c.getString(5);

                result.add(data);
            }

            return result;
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Lists the Date of every header whose UVCreatedLocalTime sorts after the current date string.
     * It does not prune first. Returns an empty list when the context is null.
     */
    public ArrayList<String> getAllAvailableUvDates()
    {
        final ArrayList<String> result = new ArrayList<String>();

        String currentDate = Utils.getCurrentDate();

        synchronized (DorsalorApplication.LockDB)
        {
            if (m_Context != null) {
                SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

                Cursor c = null;
                try {
                    // This is a text comparison. A creation time that starts with the current date
                    // string and continues with more characters sorts after it, so forecasts
                    // created today are included.
                    c = db.query("uv_data_info", new String[] {"Date"}, "UVCreatedLocalTime > '" + currentDate + "'", null, null, null, null);


                    for (boolean found = c.moveToFirst(); found; found = c.moveToNext()) {
                        String date = c.getString(0);
                        result.add(date);
                    }

                } finally {
                    if (c != null)
                        c.close();

                    if (db != null)
                        db.close();
                }
            }

            return result;
        }
    }

    /**
     * Empties both tables whatever their stamps are.
     */
    public void deleteAllUVDataInfo() {
        synchronized (DorsalorApplication.LockDB)
        {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

            try{
                // Delete all UV data infos and their UV data
                int deletedCount = db.delete("uv_data_info", null, null);
                Utils.log("Deleted UVDataInfo " + deletedCount);
                deletedCount = db.delete("uv_data", null, null);
                Utils.log("Deleted UVData " + deletedCount);
            }
            finally {
                db.close();
            }
        }
    }

    /**
     * Data and Data15 must be non-null, since both are iterated. The header insert runs outside
     * the transaction; only the reading inserts are grouped.
     */
    public void addUVDataInfo(UVDataInfo dataInfo) {
        synchronized (DorsalorApplication.LockDB)
        {
            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

            try{

                ContentValues val = new ContentValues();
                val.put("Date", dataInfo.Date);
                val.put("Downloaded", dataInfo.Downloaded);
                val.put("ExpectedCloudUpdate", dataInfo.ExpectedCloudUpdate);
                val.put("ExpectedSkyUpdate", dataInfo.ExpectedSkyUpdate);
                val.put("UVCreatedLocalTime", dataInfo.UVCreatedLocalTime);
                val.put("LocalNoonTimeLocalTime", dataInfo.LocalNoonTimeLocalTime);
                val.put("LocationCountry", dataInfo.LocationCountry);
                val.put("LocationCity", dataInfo.LocationCity);
                // A second put on the same key replaces the first, so the stored Downloaded is
                // always the current date-time. This is the stamp the prune keeps by.
                val.put("Downloaded", Utils.getCurrentDateTime());
                val.put("Latitude", dataInfo.Latitude);
                val.put("Longitude", dataInfo.Longitude);
                // insert returns the new row id, or -1 on failure. Every reading below is linked
                // to this value.
                int id = (int)db.insert("uv_data_info", null, val);

                Utils.log("Added UVDataInfo " + id);

                // Both series go into one table. Each reading keeps its own UvDataType, which is
                // how getUVData later separates them.
                db.beginTransaction();
                for (UVData data : dataInfo.Data)
                    addUVData(db, id, data);

                for(UVData data : dataInfo.Data15)
                    addUVData(db, id, data);


                db.setTransactionSuccessful();
                db.endTransaction();

            }
            finally {
                db.close();
            }
        }
    }

    /**
     * Stamps each reading with the current date-time so it passes the same-day prune, independent
     * of its parent's stamp.
     */
    private void addUVData(SQLiteDatabase db, int id, UVData data)
    {
        ContentValues val = new ContentValues();
        val.put("UVDataInfoId", id);
        val.put("DmiTime", data.DmiTime);
        val.put("LocalTime", data.LocalTime);
        val.put("UvClearSky", data.UvClearSky);
        val.put("UvCloudCorrected", data.UvCloudCorrected);
        val.put("UVDataType", data.UvDataType.getValue());
        val.put("Downloaded", Utils.getCurrentDateTime());

        Utils.log("Added UVData " + (int)db.insert("uv_data", null, val));
    }

    /**
     * Same answer as uvDataExist() for today.
     */
    public boolean isUvDataAvailable()
    {
        return uvDataExist();
    }


    public boolean uvDataExist()
    {
        return uvDataExist(Utils.getCurrentDate());
    }

    /**
     * Returns true when at least one header row exists for the day of isoDate, checked after
     * pruning stale rows. Date parsing happens before the lock is taken.
     */
    public boolean uvDataExist(String isoDate)
    {
        Calendar cal = Utils.parseToCalendar(isoDate);
        Boolean result = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        String dateISOTime = dateFormat.format(cal.getTime());

        synchronized (DorsalorApplication.LockDB)
        {
            deleteUVDataInfoNotDownloadedToday();

            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
            try
            {
                Cursor cursor = db.query("uv_data_info", new String[] {"UVDataInfoId"}, "Date='" + dateISOTime + "'", null, null, null, null);
                try {
                    if (cursor.getCount() > 0)
                        result = true;
                }
                finally {
                    cursor.close();
                }

            }
            finally {
                db.close();
            }
        }

        return result;
    }

    /**
     * Parses the Downloaded stamp of the most recently added header. Nothing is pruned here, so
     * the result can be from an earlier day if no fetch happened today.
     */
    public Calendar getTimeOfLastUvDataWebServiceUpdate() {
        synchronized (DorsalorApplication.LockDB)
        {
            Calendar result = null;

            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

            Cursor c = null;

            try
            {
                // Rows are ordered newest first, so this is the most recently added row. The result is
                // null when the table is empty.
                c = db.query("uv_data_info", new String[]{"Downloaded"}, null, null, null, null, "UVDataInfoId DESC");

                if (c.moveToFirst()) {
                    result = Utils.parseToCalendar(c.getString(0));
                }

                return result;
            }
            finally {
                if (c != null)
                    c.close();

                db.close();
            }
        }
    }

    /**
     * The pair's first value is latitude and its second is longitude, both from the newest header
     * row. The result is null when the table is empty, and no prune runs.
     */
    public Pair<Double, Double> getLocationOfLastUvReading() {
        synchronized (DorsalorApplication.LockDB)
        {
            Pair<Double, Double> result = null;

            SQLiteDatabase db = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);

            Cursor c = null;
            try
            {
                c = db.query("uv_data_info", new String[] {"Latitude, Longitude"}, null, null, null, null, "UVDataInfoId DESC");
                if (c.moveToFirst()) {
                    result = new Pair<Double, Double>(c.getDouble(0), c.getDouble(1));
                }

                return result;
            }
            finally {
                if (c != null)
                    c.close();

                db.close();
            }
        }
    }
}
