/*
 * Reads and writes the user's app preferences through UtilsSharedPreferences, which each method
 * creates fresh from the stored context, and also looks up account users and the device's
 * position. The use-my-location flag, default true, decides whether saved coordinates go to the
 * current-location keys or to the manually chosen location keys. Both getLastSavedLocation and
 * updateLastSavedLocation check that flag, so a value written under one setting is read back only
 * while the flag stays the same. getUser copies a matching user out of the account, and
 * getUsersDeviceCurrentLocation asks Google Play services for the last known fix.
 */
package com.dallero.data.repository;

import android.content.Context;
import android.location.Location;
import android.support.v4.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.entity.weather.PreferedWatherInfoEnum;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class UserRepository {

	private Context m_Context;

	public UserRepository(Context mContext) {
		m_Context = mContext;
	}

    /**
     * Coordinates come from the key pair chosen by the location flag; missing values default to 0,
     * so an unset location reads as (0, 0).
     */
    public Pair<Double, Double> getLastSavedLocation() {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);

        double latitude, longitude;
        boolean isUseUsersDeviceLocation = utils.getBoolean(GlobalConstants.PREF_KEY_LOCATION_USE_MY_LOCATION, true);
        if (isUseUsersDeviceLocation) {
            latitude = utils.getDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LATITUDE, 0D);
            longitude = utils.getDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LONGITUDE, 0D);
        } else {
            latitude = utils.getDouble(GlobalConstants.PREF_KEY_LOCATION_LATITUDE, 0D);
            longitude = utils.getDouble(GlobalConstants.PREF_KEY_LOCATION_LONGITUDE, 0D);
        }

        return new Pair<>(latitude, longitude);
    }

    public void updateLastSavedLocation(Pair<Double, Double> location) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        boolean isUseUsersDeviceLocation = utils.getBoolean(GlobalConstants.PREF_KEY_LOCATION_USE_MY_LOCATION, true);
        // A null pair writes nothing; the flag is read first, so the write lands in the same key
        // pair that getLastSavedLocation would read.
        if (location != null) {
            if (isUseUsersDeviceLocation) {
                utils.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LATITUDE, location.first);
                utils.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LONGITUDE, location.second);
            } else {
                utils.putDouble(GlobalConstants.PREF_KEY_LOCATION_LATITUDE, location.first);
                utils.putDouble(GlobalConstants.PREF_KEY_LOCATION_LONGITUDE, location.second);
            }
        }
    }

    public String getCurrentUserUUID() {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        // Empty string when no user has been selected.
        return utils.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
    }

    public boolean getNoSPF(){
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        return utils.getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
    }

    public void saveNoSPF(boolean _spf) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        utils.putBoolean(GlobalConstants.PREF_KEY_NO_SPF, _spf);
    }

    public String getAlgorithmDay() {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        // With no stored day, the current date from Utils is returned without being saved.
        return utils.getString(GlobalConstants.PREF_KEY_DAY_TYPE, Utils.getCurrentDate());
    }

    public boolean shouldShowIntro() {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        // Defaults to true, so the intro shows until didShowIntro stores false.
        return utils.getBoolean(GlobalConstants.PREF_KEY_SHOW_TUTORIAL, true);
    }

    public boolean shouldShowConsent() {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        // Defaults to true when the key has never been written.
        return utils.getBoolean(GlobalConstants.PREF_KEY_SHOW_CONSENT_ON_FIRST, true);
    }

    public void didShowIntro() {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        utils.putBoolean(GlobalConstants.PREF_KEY_SHOW_TUTORIAL, false);
    }

    public void setAlgorithmDay(String _day) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        utils.putString(GlobalConstants.PREF_KEY_DAY_TYPE, _day);
    }

    public String getToken(){
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        return utils.getString(GlobalConstants.PREF_KEY_TOKEN, "");
    }

    /**
     * Searches the account's user list for a case-insensitive UUID match, so "AB12" matches
     * "ab12", and returns null when none matches; _id and every scanned UserUuid must be non-null.
     */
    public UserData getUser(String _id) {
        AccountRepository repository = new AccountRepository(m_Context);

        for (UserData user : repository.getAccount().Users) {
            if (user.UserUuid.toLowerCase().equals(_id.toLowerCase())) {
                // Builds a new UserData with fields assigned one by one, so reassigning a field on
                // the result leaves the account's entry untouched.
                UserData result = new UserData();

                result.DeviceType = user.DeviceType; 
                result.Name = user.Name;
                result.UserUuid = user.UserUuid;
                result.Photo = user.Photo; 
                result.ArmBandConnectionTimestamp = user.ArmBandConnectionTimestamp; 
                result.DeviceDoseAlert = user.DeviceDoseAlert; 
                result.DeviceReapplyAlert = user.DeviceReapplyAlert; 
                result.Foto = user.Foto; 
                result.Gender = user.Gender; 
                result.ProtectionAlert = user.ProtectionAlert; 
                result.Sensitivity = user.Sensitivity; 
                result.SkinType = user.SkinType; 
                result.SkinTypeDecimal = user.SkinTypeDecimal; 
                result.SunscreenAlert = user.SunscreenAlert; 
                result.TanLevel = user.TanLevel; 
                result.WristbandUUID = user.WristbandUUID; 
                result.YearOfBirth = user.YearOfBirth; 
                result.CoinUUID = user.CoinUUID; 

                // A decimal skin type of 0 is replaced by the integer skin type, so SkinType 3
                // gives SkinTypeDecimal 3.0.
                if (result.SkinTypeDecimal == 0)
                    result.SkinTypeDecimal = (double)result.SkinType;

                return result;
            }
        }

        return null;
    }

    public PreferedWatherInfoEnum getPreferedWatherInfo(){
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        // Stored as the enum's int value; with nothing stored, the uv value is converted back
        // instead.
        int preference = utils.getInt(GlobalConstants.PREF_KEY_PREFERED_WEATHER_INFO, PreferedWatherInfoEnum.uv.getValue());
        return PreferedWatherInfoEnum.fromInteger(preference);
    }

    public int getEnvironment(){
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        // Defaults to the land reflection type when no environment has been saved.
        return utils.getInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, GlobalConstants.REFLECTION_TYPE_LAND);
    }

    public void savePreferedUvDataType(UvDataType _src) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        utils.putInt(GlobalConstants.PREF_KEY_PLAN_UV, _src.getValue());
    }

    public void saveEnvironment(int _src) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        utils.putInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, _src);
    }


    public UvDataType getPreferedUvDataType(){
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        // Defaults to the clouded data type; savePreferedUvDataType writes the same key.
        int preference = utils.getInt(GlobalConstants.PREF_KEY_PLAN_UV, UvDataType.clouded.getValue());
        return UvDataType.fromInteger(preference);
    }


    public void savePreferedWatherInfo(PreferedWatherInfoEnum _src) {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        utils.putInt(GlobalConstants.PREF_KEY_PREFERED_WEATHER_INFO, _src.getValue());
    }

    public String getEmail(){
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        return utils.getString(GlobalConstants.PREF_KEY_EMAIL, "");
    }

    public int getDataTooOldToShowMinutes(){
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        // A stored value takes precedence; otherwise the integer resource supplies the default.
        int preference = utils.getInt(GlobalConstants.PREF_KEY_DATA_TOO_OLD_TO_SHOW_IN_MINUTES,
                m_Context.getResources().getInteger(R.integer.weatherDataTooOldToShowMinutes));
        return preference;
    }

    public boolean useMyLocation() {
        UtilsSharedPreferences utils = new UtilsSharedPreferences(m_Context);
        return utils.getBoolean(GlobalConstants.PREF_KEY_LOCATION_USE_MY_LOCATION, true);
    }

    /**
     * Connects a new GoogleApiClient with the location API, blocking the calling thread until the
     * connection attempt ends, then returns the last known latitude and longitude. It returns null
     * if the connection fails, no fix is known, or anything throws.
     */
    public Pair<Double, Double> getUsersDeviceCurrentLocation() {
        Pair<Double, Double> location = null;
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(m_Context)
                .addApi(LocationServices.API)
                .build();

        try {
            ConnectionResult connectionResult = googleApiClient.blockingConnect();
            // Any other result than success skips the location lookup.
            if (connectionResult.getErrorCode() == ConnectionResult.SUCCESS) {
                Location usersCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                // getLastLocation can return null when no recent fix exists, which leaves location
                // null.
                if (usersCurrentLocation != null) {
                    location = new Pair<>(usersCurrentLocation.getLatitude(), usersCurrentLocation.getLongitude());
                }
            }
        } catch (Exception ex) {
            Utils.log("GoogleApiClient " + ex.getMessage());
        } finally {
            // Runs on every path, including after an exception, so the client built for this call
            // is released.
            googleApiClient.disconnect();
        }

        return location;
    }

}
