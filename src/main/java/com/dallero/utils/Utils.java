/*
 * Static helpers for an Android app. They tell which app build is running from its package name
 * and read account and preference state, including two stored location slots and the sign-in flag.
 * They also format and parse yyyy-MM-dd date strings, convert hex, MAC and SHA-256 values, cache
 * typefaces and write logs. Shared state lives in static typeface fields, in preferences reached
 * through UtilsSharedPreferences, and in the application's static message list. Date strings
 * produced by the show and getCurrent methods use the same fixed-width layout that parseToCalendar
 * and parseToCalendarWithTime read back by character position. The location setters and getters
 * pick their slot from the use-my-location flag, so that flag must be set first.
 */
package com.dallero.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.repository.AccountRepository;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
    
    /*
    Return true if there is no account or the device type of the currently selected user is Standalone
     */
    public static boolean isCurrentUserStandalone(Context context) {
        // An empty default means no stored selection; it is still passed to getUser when an
        // account exists.
        String selectedUserUuid = new UtilsSharedPreferences(context).getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
        AccountData accountData = new AccountRepository(context).getAccount();
        boolean isStandaloneUser = true;

        if(accountData != null) {
            // Only a selected user whose DeviceType is 0 keeps the result true; any other value
            // turns it false. Without an account the method stays true.
            isStandaloneUser = accountData.getUser(selectedUserUuid).DeviceType != 0 ? false : isStandaloneUser;
        }
        return isStandaloneUser;
    }

    /*
    Write to file on the mobile phone - useful for debugging
     */
    public static void writeToFile(String type, String ending, String data) {
        try {
            // Entries of type "data" are stored as raw lines; every other type gets a local
            // timestamp prefix, for example "2-digit-padded yyyy-MM-dd HH:mm:ss message".
            if(!type.equals("data")) {
                data = Utils.getCurrentDateTime() + " " + data + "\n";
            }
            else {
                data += "\n";
            }
            // The second argument opens the file in append mode, so each call adds one line to
            // that day's file instead of replacing it.
            FileOutputStream stream = new FileOutputStream(getFilePath(type, ending),true);
            try {
                stream.write(data.getBytes());
                stream.flush();
            } finally {
                // Closing in finally releases the file handle even when write or flush throws; the
                // outer catch then only logs the failure.
                stream.close();
            }
        }
        catch(Exception e)
        {
            log("Failed to log to file " + e.getMessage());
        }
    }

    /**
     * Builds one file per type, per local calendar day and optional suffix. For example, type
     * "log" with ending "a" gives external-storage/sunsense/log_yyyyMMdd_a.txt with the dashes
     * stripped from getCurrentDate, and a null ending drops the "_a" part.
     */
    public static String getFilePath(String type, String ending) {
        if(ending!=null)
        {
            return Environment.getExternalStorageDirectory() + "/sunsense/" + type + "_" + getCurrentDate().replace("-", "") + "_" + ending + ".txt";
        }
        else
        {
            return Environment.getExternalStorageDirectory() + "/sunsense/" + type + "_" + getCurrentDate().replace("-", "") + ".txt";
        }

    }

    /*
    byte array to hex conversion
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex characters, so the output is always twice the input
     * length. For example, {0x0A, -1} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a signed byte such as -1 into 255 before the shifts; without
            // it, v >>> 4 would index past the table.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /*
    Convert hex to decimal
     */
    public static long hex2Decimal(String s) {
        String digits = "0123456789ABCDEF";
        // Upper-casing makes the lookup case-insensitive, so "1f" and "1F" both parse.
        s = s.toUpperCase();
        long val = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            // Horner's rule: each digit shifts the running value one hex place. "1F" gives 16*1 +
            // 15 = 31.
            val = 16*val + d;
        }
        return val;
    }

    /*
    Add ':' to a mac address
     */
    public static String toPrettyMac(String macOnlyLetters) {
        String macWithColon = "";
        // A colon goes before every even index except 0, so characters are grouped in pairs.
        // "a1b2c3" becomes "A1:B2:C3", and an odd-length input leaves a single last character
        // after the final colon.
        for (int i = 0; i < macOnlyLetters.length(); i++) {
            if (i > 0) {
                if (i % 2 == 0) {
                    macWithColon += ":" + macOnlyLetters.charAt(i);
                } else {
                    macWithColon += macOnlyLetters.charAt(i);
                }
            } else {
                macWithColon += macOnlyLetters.charAt(i);
            }
        }
        return macWithColon.toUpperCase();
    }

    /*
        Get SHA 256 hash
    */
    public static String sha256( String base ) {
        // An empty string is returned when the digest cannot be computed.
        String hash = "";

        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(base.getBytes());

            // The digest is Base64-encoded without line breaks, not hex, so a 32-byte SHA-256
            // result gives a 44-character string.
            hash = Base64.encodeToString(md.digest(),Base64.NO_WRAP);

        } catch(Exception ex) {
            log("SHA256 error " + ex.getMessage());
        }
        return hash;
    }

    /*
    Sensitivity label to threshold
     */
    public static double getSensitivity(Context context,int label) {
        // Labels outside -4..4, and label 0, match no case and return 0.0.
        double sensitivityThreshold = 0.0;
        // Both tables are symmetric around zero and linear in the label. One app build uses 12.5
        // per step, so label 3 gives 37.5; other builds use 7.5 per step, so label 3 gives 22.5.
        if(isSunSense(context)) {
            switch(label){
                case -4: sensitivityThreshold = -50.0;
                    break;
                case -3: sensitivityThreshold = -37.5;
                    break;
                case -2: sensitivityThreshold = -25.0;
                    break;
                case -1: sensitivityThreshold = -12.5;
                    break;
                case  1: sensitivityThreshold = 12.5;
                    break;
                case  2: sensitivityThreshold = 25.0;
                    break;
                case  3: sensitivityThreshold = 37.5;
                    break;
                case  4: sensitivityThreshold = 50.0;
                    break;
            }
        }
        else {
            switch(label){
                case -4: sensitivityThreshold = -30.0;
                    break;
                case -3: sensitivityThreshold = -22.5;
                    break;
                case -2: sensitivityThreshold = -15.0;
                    break;
                case -1: sensitivityThreshold = -7.5;
                    break;
                case  1: sensitivityThreshold = 7.5;
                    break;
                case  2: sensitivityThreshold = 15.0;
                    break;
                case  3: sensitivityThreshold = 22.5;
                    break;
                case  4: sensitivityThreshold = 30.0;
                    break;
            }
        }
        return sensitivityThreshold;
    }

    /*
    Get font name based on app
     */
    public static String getFontName(Context context) {
        // These paths must match the ones getTypefaceRegular loads, or text drawn by name and by
        // cached typeface would differ.
        if (isRiemann(context))
            return "fonts/AkkuratPro-Regular.ttf";
        else
            return "fonts/Lato-Regular.ttf";
    }

    /*
    Typefaces
     */
    private static Typeface m_TypefaceRegular = null;
    /**
     * The cached typefaces are static and loaded on first use, so every later call returns the
     * same instance whatever Context it is given.
     */
    private static Typeface m_TypefaceNumbers = null;
    private static Typeface m_TypefaceLight = null;
    private static Typeface m_TypefaceBold = null;
    /**
     * The package check runs only on the first call; the build chosen then stays cached for the
     * life of the process.
     */
    public static Typeface getTypefaceRegular(Context context) {
        if (m_TypefaceRegular == null) {
            if (isRiemann(context))
                m_TypefaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/AkkuratPro-Regular.ttf");
            else
                m_TypefaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
        }
        return m_TypefaceRegular;
    }
    public static Typeface getTypefaceNumbers(Context context) {
        if(m_TypefaceNumbers==null)
        {
            m_TypefaceNumbers = Typeface.createFromAsset(context.getAssets(),"fonts/Digirtu.ttf");
        }
        return m_TypefaceNumbers;
    }
    /**
     * The light style shares the regular typeface instance; no separate light asset is loaded.
     */
    public static Typeface getTypefaceLight(Context context) {
        return getTypefaceRegular(context);
    }
    public static Typeface getTypefaceBold(Context context) {
        // For packages other than the one isRiemann matches, nothing is loaded and null is
        // returned, and the check is repeated on each call.
        if (m_TypefaceBold == null) {
            if (isRiemann(context))
                m_TypefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/AkkuratPro-Bold.ttf");
        }
        return m_TypefaceBold;
    }

    /*
    Is sunsense app
     */
    public static boolean isSunSense(Context context){
        String packageName = context.getApplicationInfo().packageName;
        // Only two exact package names count; any other name, or a null name, returns false.
        if(packageName!=null && (packageName.equals("com.getsunsense.coin") || packageName.equals("dk.evolver.test"))){
            return true;
        }
        else {
            return false;
        }
    }

    /*
    Is riemann app
     */
    public static boolean isRiemann(Context context){
        String packageName = context.getApplicationInfo().packageName;
        if(packageName!=null && packageName.equals("com.riemann.p20")){
            return true;
        }
        else {
            return false;
        }
    }

    /*
    Get UV color
     */
    public static int getUVColor(Context context,double weatherIndex) {
        // An index of exactly 0 gets its own color; the bands after it are half-open, so 0.5 maps
        // to colorUV0to1 and 5.0 to colorUV5to6.
        if(weatherIndex==0.0) {
            return context.getResources().getColor(R.color.colorUV0);
        }
        else if (weatherIndex>0.0 && weatherIndex<1.0) {
            return context.getResources().getColor(R.color.colorUV0to1);
        }
        else if (weatherIndex>=1.0 && weatherIndex<2.0) {
            return context.getResources().getColor(R.color.colorUV1to2);
        }
        else if (weatherIndex>=2.0 && weatherIndex<3.0) {
            return context.getResources().getColor(R.color.colorUV2to3);
        }
        else if (weatherIndex>=3.0 && weatherIndex<4.0) {
            return context.getResources().getColor(R.color.colorUV3to4);
        }else if (weatherIndex>=4.0 && weatherIndex<5.0) {
            return context.getResources().getColor(R.color.colorUV4to5);
        }else if (weatherIndex>=5.0 && weatherIndex<6.0) {
            return context.getResources().getColor(R.color.colorUV5to6);
        }else if (weatherIndex>=6.0 && weatherIndex<7.0) {
            return context.getResources().getColor(R.color.colorUV6to7);
        }else if (weatherIndex>=7.0 && weatherIndex<8.0) {
            return context.getResources().getColor(R.color.colorUV7to8);
        }else if (weatherIndex>=8.0 && weatherIndex<9.0) {
            return context.getResources().getColor(R.color.colorUV8to9);
        }else if (weatherIndex>=9.0 && weatherIndex<10.0) {
            return context.getResources().getColor(R.color.colorUV9to10);
        }else if (weatherIndex>=10.0 && weatherIndex<11.0) {
            return context.getResources().getColor(R.color.colorUV10to11);
        } else{
            // Every value of 11 and above, and any value no earlier branch matched, ends here.
            return context.getResources().getColor(R.color.colorUV11);
        }
    }

    /*
    Get UUID
    */
    public static String getUUID() {
        // A random type-4 UUID in its 36-character dashed form, so two calls give different
        // values.
        return UUID.randomUUID().toString();
    }

    /*
    Convert float minutes from midnight to HH:mm format
    */
    public static String toClockTime(float minutesFromMidnight) {
        // Whole hours come from integer division and minutes from the truncated remainder after
        // whole hours. For example, 615.5 gives 10 and 15.5, so the result is "10:15". A value of
        // 1440 gives "24:00".
        return addZero((int) minutesFromMidnight / 60) + ":"+ addZero((int) (minutesFromMidnight % 60f));
    }

    /*
        Convert clock time to decimal
     */
    public static float toClockDecimal(float time){
        // Divides minutes by 60 to give decimal hours, so 90 gives 1.5.
        return time/60f;
    }

    /*
    Round float to nearest .00, .25, .50, .75
    */
    public static float ajust(float value) {
        // For positive input the remainder is the fractional part; fakeValue keeps the whole part
        // used to build the result.
        float remainder = value % 1;
        int fakeValue = (int) (value - remainder);
        // Quarter boundaries sit at 0.125, 0.375, 0.625 and 0.875, and each lower bound rounds
        // down. 2.3 has remainder about 0.3 and becomes 2.25; 2.125 becomes 2.0.
        if (remainder <= 0.125) {
            // The result is built as text such as "2.25" and parsed back, so it holds exactly a
            // quarter step.
            value = Float.parseFloat(fakeValue + ".0");
        } else if (remainder > 0.125 && remainder <= 0.375) {
            value = Float.parseFloat(fakeValue + ".25");
        } else if (remainder > 0.375 && remainder <= 0.625) {
            value = Float.parseFloat(fakeValue + ".5");
        } else if (remainder > 0.625 && remainder <= 0.875) {
            value = Float.parseFloat(fakeValue + ".75");
        } else if (remainder > 0.875) {
            // Fractions above 0.875 round up to the next whole number, so 2.9 becomes 3.0.
            fakeValue++;
            value = Float.parseFloat(fakeValue + ".0");
        }
        return value;
    }

    /*
    Mobile phone mac address
    */
    public static String getMacAddress(Context context) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is read, ignoring case; every other interface is
                // skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // An interface that reports no hardware address gives an empty string rather than
                // the fixed fallback.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Formatting a byte with %02X prints it unsigned, so -1 gives "FF". Each byte
                    // is followed by a colon, and the trailing colon is removed below.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
            log("Failed to get mac address " + ex.getMessage());
        }
        // Reached when no wlan0 interface exists or the lookup throws; the same fixed value is
        // returned in both cases.
        return "02:00:00:00:00:00";
    }

    /*
    Read from raw file (R.raw.XXXXXX)
     */
    public static String readRawFile(Context context, int resourceId) {
        InputStream iS = context.getResources().openRawResource(resourceId);
        InputStreamReader inputStreamReader = new InputStreamReader(iS);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;
        StringBuilder builder = new StringBuilder();
        try {
            // readLine strips line endings, so lines are joined with no separator: a resource
            // holding "a" and "b" on two lines returns "ab".
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            // A read failure returns null, not partial text; the finally block still closes the
            // reader.
            return null;
        } finally {
            try {
                // Closing the outermost reader also closes the wrapped InputStreamReader and raw
                // stream.
                bufferedReader.close();
            } catch (IOException e) {
                log("Failed to close raw resource " + e.getMessage());
            }
        }
        return builder.toString();
    }

    /*
    Get if user is signed in
     */
    public static boolean isSignedIn(Context context) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(context);
        // Signed-in status rests only on a non-empty stored email; an empty default means no email
        // has been saved.
        String email = utils.getString(GlobalConstants.PREF_KEY_EMAIL, "");
        if (!email.equals("")) {
            return true;
        }
        return false;
    }

    /*
    Get if should use my location or not
     */
    public static boolean useMyLocation(Context context) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(context);
        // Defaults to true, so the device location slot is used until this is set to false.
        return utils.getBoolean(GlobalConstants.PREF_KEY_LOCATION_USE_MY_LOCATION, true);
    }
    public static void setUseMyLocation(Context context, boolean useMyLocation) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(context);
        utils.putBoolean(GlobalConstants.PREF_KEY_LOCATION_USE_MY_LOCATION, useMyLocation);
    }

    /*
    Set location
     */
    public static void setLocation(Context context, String locationName, long time, double latitude, double longitude) {
        UtilsSharedPreferences utils = null;
        // The current flag chooses the slot. A manually chosen place keeps its name, time and
        // coordinates, while the device slot stores only time and coordinates, so locationName is
        // dropped in that branch. The flag is written back with the value it already had.
        if (!Utils.useMyLocation(context)) {
            utils = new UtilsSharedPreferences(context);
            utils.putBoolean(GlobalConstants.PREF_KEY_LOCATION_USE_MY_LOCATION, false);

            utils.putLong(GlobalConstants.PREF_KEY_LOCATION_TIME, time);
            utils.putString(GlobalConstants.PREF_KEY_LOCATION_NAME, locationName);
            utils.putDouble(GlobalConstants.PREF_KEY_LOCATION_LATITUDE, latitude);
            utils.putDouble(GlobalConstants.PREF_KEY_LOCATION_LONGITUDE, longitude);
        } else {
            utils = new UtilsSharedPreferences(context);
            utils.putBoolean(GlobalConstants.PREF_KEY_LOCATION_USE_MY_LOCATION, true);

            utils.putLong(GlobalConstants.PREF_KEY_CURRENT_LOCATION_TIME, time);
            utils.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LATITUDE, latitude);
            utils.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LONGITUDE, longitude);
        }
    }

    public static Location getLocation(Context context) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(context);
        // The provider string is only a label on the returned object; the values come from
        // preferences, not from a location fix.
        Location location = new Location("gps");

        // A slot that was never written comes back with time 0 and coordinates 0.0, 0.0, not null.
        if (!Utils.useMyLocation(context)) {
            location.setTime(utils.getLong(GlobalConstants.PREF_KEY_LOCATION_TIME, 0));
            location.setLatitude(utils.getDouble(GlobalConstants.PREF_KEY_LOCATION_LATITUDE, 0.0));
            location.setLongitude(utils.getDouble(GlobalConstants.PREF_KEY_LOCATION_LONGITUDE, 0.0));
        } else {
            location.setTime(utils.getLong(GlobalConstants.PREF_KEY_CURRENT_LOCATION_TIME, 0));
            location.setLatitude(utils.getDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LATITUDE, 0.0));
            location.setLongitude(utils.getDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LONGITUDE, 0.0));
        }
        return location;
    }

    /**
     * The caller chooses the slot directly, whatever the stored use-my-location flag says.
     */
    public static Location getLocation(Context context, boolean myLocation) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(context);
        Location location = new Location("gps");

        if (!myLocation) {

            location.setTime(utils.getLong(GlobalConstants.PREF_KEY_LOCATION_TIME, 0));
            location.setLatitude(utils.getDouble(GlobalConstants.PREF_KEY_LOCATION_LATITUDE, 0.0));
            location.setLongitude(utils.getDouble(GlobalConstants.PREF_KEY_LOCATION_LONGITUDE, 0.0));
        } else {
            location.setTime(utils.getLong(GlobalConstants.PREF_KEY_CURRENT_LOCATION_TIME, 0));
            location.setLatitude(utils.getDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LATITUDE, 0.0));
            location.setLongitude(utils.getDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LONGITUDE, 0.0));
        }
        return location;
    }

    /*
    Check if network is on
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the info is null, and the method reports false instead of
        // dereferencing it.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*
    Show datetime in format: yyyy-MM-dd HH:mm:ss
    */
    public static String showDateTime(Calendar calendar) {
        // Calendar months run from 0, hence the +1. The year is not padded, and a null calendar
        // gives an empty string.
        if (calendar != null)
            return "" + calendar.get(Calendar.YEAR) + "-" +
                    addZero(calendar.get(Calendar.MONTH) + 1) + "-" +
                    addZero(calendar.get(Calendar.DAY_OF_MONTH)) + " " +
                    addZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                    addZero(calendar.get(Calendar.MINUTE)) + ":" +
                    addZero(calendar.get(Calendar.SECOND));
        else return "";
    }

    public static String showTime(Calendar calendar) {
        if (calendar != null)
            return addZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                    addZero(calendar.get(Calendar.MINUTE)) + ":" +
                    addZero(calendar.get(Calendar.SECOND));
        else return "";
    }

    public static String showDate(Calendar calendar) {
        if (calendar != null)
            return "" + calendar.get(Calendar.YEAR) + "-" +
                    addZero(calendar.get(Calendar.MONTH) + 1) + "-" +
                    addZero(calendar.get(Calendar.DAY_OF_MONTH));
        else return "";
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" and returns "HH:mm | Month d", with the month name in the
     * device locale and its first letter capitalised. March 5 at 09:07 in English gives "09:07 |
     * March 5".
     */
    public static String getPrettyDate(String date) {
        java.util.Calendar calendar = parseToCalendarWithTime(date);
        String str = "";
        str += addZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + addZero(calendar.get(Calendar.MINUTE)) + " | ";
        String strMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        // Some locales return lower-case month names, so the first character is upper-cased and
        // the rest is kept.
        str += ("" + strMonth.charAt(0)).toUpperCase() + strMonth.substring(1) + " ";
        str += "" + calendar.get(Calendar.DAY_OF_MONTH);
        return str;
    }

    /**
     * Same month-and-day text as getPrettyDate, but it reads only the yyyy-MM-dd part and shows no
     * time.
     */
    public static String getPrettyDateWithoutTime(String date) {
        java.util.Calendar calendar = parseToCalendar(date);
        String str = "";
        String strMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        str += ("" + strMonth.charAt(0)).toUpperCase() + strMonth.substring(1) + " ";
        str += "" + calendar.get(Calendar.DAY_OF_MONTH);
        return str;
    }

    /*
    Parse from string yyyy-MM-dd to calendar
     */
    public static Calendar parseToCalendar(String s) {
        // Starts from the current instant in the default time zone; every date and time field is
        // then overwritten below.
        Calendar calendar = Calendar.getInstance();
        int year = 1900;
        int month = 1;
        int day = 1;

        // The all-zero placeholder date maps to 1 January 1900 instead of parsing zeros; any other
        // input is read by fixed character positions, so it must be at least 10 characters long.
        if (!s.equals("0000-00-00")) {
            year = Integer.parseInt(s.substring(0, 4));
            month = Integer.parseInt(s.substring(5, 7));
            day = Integer.parseInt(s.substring(8, 10));
        }
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The hour is fixed at 1, not midnight, and seconds and milliseconds are cleared, so two
        // calls with the same string give equal calendars.
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /*
    Parse from string with time to calendar
     */
    public static Calendar parseToCalendarWithTime(String s) {
        Calendar calendar = parseToCalendar(s);
        // Time fields are read at fixed offsets 11, 14 and 17, so the input needs the full
        // 19-character "yyyy-MM-dd HH:mm:ss" form even when the date part is the zero placeholder.
        int hour = Integer.parseInt(s.substring(11, 13));
        int minute = Integer.parseInt(s.substring(14, 16));
        int second = Integer.parseInt(s.substring(17, 19));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;
    }

    /*
    The email is valid or not
    */
    public static boolean isValidEmail(String target) {
        // Checks the whole string against the platform's built-in email pattern; a partial match
        // does not count.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /*
    Log the string
    */
    public static void log(String str) {
        // A null message is replaced with fixed text so that logNoCut can read its length.
        if (str == null)
            str = "Utils.log called with 'null' string";
        logNoCut(str);
    }

    public static void log(String str, boolean addToArray){
        if (str == null)
            str = "Utils.log called with 'null' string";
        if(addToArray) {
            // The timestamped line goes into a static list on the application class, so it builds
            // up across calls for the whole process.
            DorsalorApplication.BluetoothMessages.add(Utils.showDateTime(Calendar.getInstance()) + " " + str);
        }
        logNoCut(str);
    }

    /*
    Get the version code of the app (Android Version)
     */
    public static int getAppVersionCode(Context context){
        int versionCode = 0;
        try{
            // Any failure to read the package info is logged and the method returns 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
        } catch(Exception ex){
            log(ex.toString());
        }
        return versionCode;
    }

    /*
        Get the version name of the app (String)
    */
    public static String getAppVersion(Context context){
        String versionCode = "";
        try{
            // On failure the empty string from the initialisation is returned.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch(Exception ex){
            log(ex.toString());
        }
        return versionCode;
    }

    private static void logNoCut(String str) {
        // Messages longer than 4000 characters are split so each Log.v call carries at most 4000
        // characters plus its prefix. For 9000 characters chunkCount is 2, giving chunks 0..4000,
        // 4000..8000 and 8000..9000.
        if (str.length() > 4000) {
            int chunkCount = str.length() / 4000;
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                // The last chunk runs to the end of the string instead of a fixed end index, which
                // would overrun a shorter tail.
                if (max >= str.length()) {
                    Log.v("Dorsalor", "log chunk " + i + " of " + chunkCount + ":" + str.substring(4000 * i));
                } else {
                    Log.v("Dorsalor", "log chunk " + i + " of " + chunkCount + ":" + str.substring(4000 * i, max));
                }
            }
        } else {
            Log.v("Dorsalor", str);
        }
    }

    /*
    Add zero if a digit is missing (only one digit)
    */
    public static String addZero(int i) {
        // Pads one-digit values to two characters, so 7 gives "07" and 12 stays "12".
        String s = "" + i;
        if (s.length() != 2)
            return "0" + s;
        return s;
    }

    /*
    Curren't time in format: HH:mm:ss
    */
    public static String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        return addZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + addZero(calendar.get(Calendar.MINUTE)) + ":" + addZero(calendar.get(Calendar.SECOND));
    }

    public static String getCurrentDateTimeUTC() {
        Calendar calendar = Calendar.getInstance();
        // Setting the time zone before reading fields makes the Calendar recompute them in UTC;
        // the same instant then reads differently from getCurrentDateTime.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "" + calendar.get(Calendar.YEAR) + "-" + addZero(calendar.get(Calendar.MONTH) + 1) + "-" + addZero(calendar.get(Calendar.DAY_OF_MONTH)) +
                " " + addZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + addZero(calendar.get(Calendar.MINUTE)) + ":" + addZero(calendar.get(Calendar.SECOND));
    }

    public static String getCurrentDateTime() {
        Calendar calendar = Calendar.getInstance();
        return "" + calendar.get(Calendar.YEAR) + "-" + addZero(calendar.get(Calendar.MONTH) + 1) + "-" + addZero(calendar.get(Calendar.DAY_OF_MONTH)) +
                " " + addZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + addZero(calendar.get(Calendar.MINUTE)) + ":" + addZero(calendar.get(Calendar.SECOND));
    }


    public static String getPreviousDate() {
        Calendar calendar = Calendar.getInstance();
        // Adding -1 day rolls over month and year boundaries, so the first of a month gives the
        // last day of the month before.
        calendar.add(Calendar.DATE,-1);

        return "" + calendar.get(Calendar.YEAR) + "-" + addZero(calendar.get(Calendar.MONTH) + 1) + "-" + addZero(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String incrementCurrentDate(Calendar calendar) {
        // Moves the caller's Calendar forward in place, so repeated calls with the same object
        // walk one day further each time.
        calendar.add(Calendar.DATE,1);
        return "" + calendar.get(Calendar.YEAR) + "-" + addZero(calendar.get(Calendar.MONTH) + 1) + "-" + addZero(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /*
    Current date in format: yyyy-MM-dd
    */
    public static String getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        return "" + calendar.get(Calendar.YEAR) + "-" + addZero(calendar.get(Calendar.MONTH) + 1) + "-" + addZero(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /*
    Tomorrow's date in format: yyyy-MM-dd
    */
    public static String getTomorrow() {
        Calendar calendar = Calendar.getInstance();
        // Like getPreviousDate, adding a day handles month and year rollover.
        calendar.add(Calendar.DATE, 1);
        return "" + calendar.get(Calendar.YEAR) + "-" + addZero(calendar.get(Calendar.MONTH) + 1) + "-" + addZero(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static ArrayList<String> testers() {
        // A fixed list of accounts that isTester compares against.
        ArrayList<String> ret = new ArrayList<String>();

        ret.add("tester.one@mail.example");
        ret.add("test@devstudio.example");
        ret.add("test@test.dk");
        ret.add("t@t.dk");
        ret.add("gg@gg.com");
        ret.add("tester.two@mail.example");
        return ret;
    }

    public static String getCountryCode() {
        // The country part of the default locale; a locale with no country gives an empty string.
        return Locale.getDefault().getCountry().toUpperCase();
    }

    public static boolean isTester(Context context) {
        AccountRepository accountRepository = new AccountRepository(context);
        AccountData accountData = accountRepository.getAccount();
        if(accountData!=null) {
            // ArrayList.contains uses equals, so the match is exact and case-sensitive on the
            // stored account email. No account means not a tester.
            return Utils.testers().contains(accountData.Email);
        }
        else return false;
    }

    /*
    Get weekday index starting from monday (0) to sunday (6)
    */
    public static int getWeekDayCommonIndex(Calendar calendar) {
        // Monday has no case, so it keeps the initial 0; Sunday moves from first to last, giving
        // Monday 0 through Sunday 6.
        int index = 0;
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                index = 6;
                break;
            case Calendar.TUESDAY:
                index = 1;
                break;
            case Calendar.WEDNESDAY:
                index = 2;
                break;
            case Calendar.THURSDAY:
                index = 3;
                break;
            case Calendar.FRIDAY:
                index = 4;
                break;
            case Calendar.SATURDAY:
                index = 5;
                break;
        }
        return index;
    }
}
