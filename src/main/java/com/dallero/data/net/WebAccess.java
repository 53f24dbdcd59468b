/*
 * Sends account, user-profile, consent, feedback and photo operations to a remote user service,
 * one signed HTTP request per operation. Each JSON call concatenates its fields, a UTC timestamp
 * and a secret, hashes them with Utils.sha256, and posts the fields plus timestamp and digest
 * through executeGeneric. The reply is unwrapped from an object named after the operation plus
 * Result, whose StatusCode must be 200. Calls made without an account secret (logon,
 * accountExists, forgotPassword, createAccount, getSharedSecret) sign with the app secret from
 * resources; the rest take the access token and shared secret that logon returns. Most token-based
 * calls set a force-logout preference on StatusCode 401 before throwing, and getAccount also
 * writes downloaded profile photos to external storage.
 */
package com.dallero.data.net;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.ConsentData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.common.LogonData;
import com.dallero.data.entity.setting.KeyValueData;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its only field is the Context, used for resource strings and shared preferences; each method
 * opens and closes its own connection, so no request state carries over from one call to the next.
 */
public class WebAccess {
    private Context m_Context;

    public WebAccess(Context context) {
        m_Context = context;
    }

    /**
     * Changes the login email, password and account type of the account behind the token. The
     * digest covers token, email, password, account type and timestamp in that order, then the
     * shared secret, which is hashed but not placed in the body.
     */
    public void updateAccountLogIn(String accessToken, String sharedSecret, String email, String password, int account_type) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "UpdateAccountLogInV2";

        // Taken once and used in both the digest and the body, so the signed and the sent
        // timestamp are the same text.
        String utcDateTime = Utils.getCurrentDateTimeUTC();

        String toSign = accessToken + email + password + account_type + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        String data = "{\"token\":\"" + accessToken + "\","
                + "\"email\":\"" + email + "\","
                + "\"password\":\"" + password + "\","
                + "\"account_type\":" + account_type + ","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";


        // executeGeneric throws on any HTTP code other than 200, so reaching the next line means
        // only the service's own StatusCode is left to check.
        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        // The JSONObject constructor and getJSONObject throw JSONException when the body is not
        // JSON or lacks the operation's Result key, so a malformed reply fails the call just like
        // a bad status.
        JSONObject jo = (new JSONObject(result)).getJSONObject("UpdateAccountLogInV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        // Any StatusCode other than 200 is a failure; 401 additionally sets the force-logout
        // preference to true before the service's StatusText is thrown as the exception message.
        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Asks the service to start a password reset for an email under the given app id. No token
     * exists at this point, so the digest ends with the app secret from resources instead of a
     * per-account secret.
     */
    public void forgotPassword(String email, int appId) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "ForgotPasswordV2";

        String utcDateTime = Utils.getCurrentDateTimeUTC();
        String toSign = email + appId + utcDateTime + m_Context.getString(R.string.app_shared_secret);
        String signature = Utils.sha256(toSign);

        String post = "{\"email\":\"" + email + "\","
                + "\"app_id\":" + appId + ","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        // The StringBuilder only copies the finished JSON; the request body is exactly the text of
        // post.
        StringBuilder data = new StringBuilder();
        data.append(post);

        Utils.log("REQUEST " + data.toString());

        String result = executeGeneric(url, data.toString(), false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("ForgotPasswordV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        // A failure here only throws; the force-logout preference is not touched.
        if (statusCode != 200) {
            throw new Exception(statusText);
        }
    }

    /**
     * Registers the device and its push notification token for the account. The digest takes
     * token, app instance id, notification token, device id, device name, OS and timestamp in that
     * order, then the shared secret.
     */
    public void updateAccountDeviceNotificationToken(String accessToken, String sharedSecret, String appInstanceId, String deviceNotificationToken, String deviceId, String deviceName, String deviceOS) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "UpdateAccountDeviceNotificationTokenV2";

        String utcDateTime = Utils.getCurrentDateTimeUTC();

        String toSign = accessToken + appInstanceId + deviceNotificationToken + deviceId + deviceName + deviceOS + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        // The spaces placed before some keys fall outside the quoted names, so they are plain JSON
        // whitespace and do not change the parsed key names.
        String post = "{\"token\":\"" + accessToken + "\","
                + " \"app_instance_id\":\"" + appInstanceId + "\","
                + " \"device_notification_token\":\"" + deviceNotificationToken + "\","
                + "\"device_id\":\"" + deviceId + "\","
                + "\"device_name\":\"" + deviceName + "\","
                + "\"device_os\":\"" + deviceOS + "\","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        StringBuilder data = new StringBuilder();
        data.append(post);

        Utils.log("REQUEST " + data.toString());

        String result = executeGeneric(url, data.toString(), false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("UpdateAccountDeviceNotificationTokenV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Removes one user profile, chosen by userUuid, from the account behind the token; the digest
     * covers token, user id and timestamp before the shared secret.
     */
    public void deleteUser(String accessToken, String sharedSecret, String userUuid) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "DeleteUserV2";

        String utcDateTime = Utils.getCurrentDateTimeUTC();

        String toSign = accessToken + userUuid + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        String post = "{\"token\":\"" + accessToken + "\","
                + " \"user_uuid\":\"" + userUuid + "\","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        StringBuilder data = new StringBuilder();
        data.append(post);

        Utils.log("REQUEST " + data.toString());

        String result = executeGeneric(url, data.toString(), false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("DeleteUserV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Builds the same body and digest as deleteUser; only the operation name in the URL and in the
     * Result key differs.
     */
    public void deleteAccount(String accessToken, String sharedSecret, String userUuid) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "DeleteAccountV2";

        String utcDateTime = Utils.getCurrentDateTimeUTC();

        String toSign = accessToken + userUuid + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        String data = "{\"token\":\"" + accessToken + "\","
                + " \"user_uuid\":\"" + userUuid + "\","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("DeleteAccountV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Uploads the image file at fileName as a profile picture for userUuid. Unlike the JSON calls,
     * the signed values travel in the query string and the body is multipart form data built by
     * executeMultipart.
     */
    public void uploadProfileImage(String accessToken, String sharedSecret, String userUuid, String fileName) throws Exception {

        String utcDateTime = Utils.getCurrentDateTimeUTC();

        String toSign = accessToken + userUuid + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        // URLEncoder turns characters outside its safe set, such as a colon or a space, into
        // percent escapes or a plus sign before they join the query; user_uuid is appended without
        // encoding.
        String url = m_Context.getString(R.string.url_dorsalor_user_service_file) + "UploadFileV2.aspx?"
                + "token=" + URLEncoder.encode(accessToken, "utf-8")
                + "&user_uuid=" + userUuid
                + "&utc_date_time=" + URLEncoder.encode(utcDateTime, "utf-8")
                + "&signature=" + URLEncoder.encode(signature, "utf-8");

        // The string picture becomes the filename attribute of the file part, whose form field
        // name is fixed as file; the empty list adds no text fields, and false keeps the plain
        // HttpURLConnection cast.
        String result = executeMultipart(url, fileName, "picture", new ArrayList<KeyValueData>(), false);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("UploadFileV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Sends the account's three alert switches. Booleans concatenate as the words true or false,
     * so with all three on the digest input is token, then truetruetrue, then 08:00, the timestamp
     * and the secret.
     */
    public void updateAccountSettings(String accessToken, String sharedSecret, boolean sunscreenAlert, boolean protectionAlert, boolean dailyReminder) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "UpdateAccountSettingsV2";

        String utcDateTime = Utils.getCurrentDateTimeUTC();
        // The reminder time is fixed here and goes into both the digest and the body, so editing
        // this one value keeps the two consistent.
        String dailyReminderAt = "08:00";

        String toSign = accessToken + sunscreenAlert + protectionAlert + dailyReminder + dailyReminderAt + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        String data = "{\"token\":\"" + accessToken + "\","
                + " \"sunscreen_alert\":" + sunscreenAlert + ","
                + " \"protection_alert\":" + protectionAlert + ","
                + " \"daily_reminder\":" + dailyReminder + ","
                + " \"daily_reminder_at\":\"" + dailyReminderAt + "\","
                + " \"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("UpdateAccountSettingsV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Stores the account's SPF; for example 30 is signed as the text 30 and sent as a bare JSON
     * number, "spf":30.
     */
    public void updateAccountSPF(String accessToken, String sharedSecret, int spf) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "UpdateAccountSPFV2";

        String utcDateTime = Utils.getCurrentDateTimeUTC();

        String toSign = accessToken + spf + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        String data = "{\"token\":\"" + accessToken + "\","
                + " \"spf\":" + spf + ","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("UpdateAccountSPFV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Replaces the stored profile of an existing user, identified by u.UserUuid. Profile fields
     * are signed in a fixed order, followed by the device identifier, the platform flag, the
     * timestamp and the shared secret.
     */
    public void updateUser(String accessToken, String sharedSecret, UserData u) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "UpdateUserV3";

        // Pattern #.00 prints exactly two decimals and no required integer digit, rounding
        // half-even: 3.5 gives 3.50, 3.456 gives 3.46 and 0.5 gives .50. Its decimal separator
        // follows the default locale, so the later replace turns a comma form such as 3,50 into
        // 3.50.
        DecimalFormat df = new DecimalFormat("#.00");
        String utcDateTime = Utils.getCurrentDateTimeUTC();
        // Sent unquoted, so it lands in the JSON as the boolean false, and signed as the word
        // false.
        String isIos = "false";

        // The digest uses SkinTypeDecimal in its two-decimal form while the body carries the
        // double's own string form, so 3.5 is signed as 3.50 and sent as 3.5.
        String toSign = accessToken + u.UserUuid + u.Name + u.YearOfBirth + u.Gender + u.SkinType + u.TanLevel + u.Sensitivity
                + u.SunscreenAlert + u.ProtectionAlert + u.DeviceType + u.DeviceDoseAlert + u.DeviceReapplyAlert
                + df.format(u.SkinTypeDecimal).replace(",", ".") + u.CoinUUID + isIos + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        String data = "{\"token\":\"" + accessToken + "\","
                + "\"user_uuid\":\"" + u.UserUuid + "\" ,"
                + "\"name\":\"" + escapeUnicode(u.Name) + "\","
                + " \"year_of_birth\":" + u.YearOfBirth + ","
                + " \"gender\":" + u.Gender + ","
                + " \"skin_type\":" + u.SkinType + ","
                + " \"tan_level\":" + u.TanLevel + ","
                + " \"sensitivity\":" + u.Sensitivity + ","
                + " \"sunscreen_alert\":" + u.SunscreenAlert + ","
                + " \"protection_alert\":" + u.ProtectionAlert + ","
                + " \"device_type\":" + u.DeviceType + ","
                + " \"device_dose_alert\":" + u.DeviceDoseAlert + ","
                + " \"device_reapply_alert\":" + u.DeviceReapplyAlert + ","
                + " \"skin_type_decimal\":" + u.SkinTypeDecimal + ","
                + "\"device_mac_address\":\"" + u.CoinUUID + "\","
                + "\"is_ios\":" + isIos + ","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";


        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("UpdateUserV3Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Sends free-text feedback. The text is turned into bytes with the platform default charset
     * and Base64 encoded with NO_WRAP, which keeps the output on one line; it is this Base64 form
     * that is both signed and sent.
     */
    public void sendFeedback(String accessToken, String sharedSecret, String feedback) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "SendFeedbackV2";

        // Base64 output uses only letters, digits, plus, slash and equals, so it sits inside the
        // JSON string without escaping; for example hi encodes to aGk=.
        String feedback64 = Base64.encodeToString(feedback.getBytes(), Base64.NO_WRAP);

        String utcDateTime = Utils.getCurrentDateTimeUTC();

        String toSign = accessToken + feedback64 + utcDateTime + sharedSecret;

        String signature = Utils.sha256(toSign);

        String data = "{\"token\":\"" + accessToken + "\","
                + "\"feedback\":\"" + feedback64 + "\","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("SendFeedbackV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }
    }

    /**
     * Creates a new user profile under the account and returns the UUID the service assigns to it.
     * The digest follows updateUser's order but has no user id and no platform flag.
     */
    public String addUserToAccount(String accessToken, String sharedSecret, UserData u) throws Exception {
        DecimalFormat df = new DecimalFormat("#.00");
        String utcDateTime = Utils.getCurrentDateTimeUTC();
        String toSign = accessToken + u.Name + u.YearOfBirth + u.Gender + u.SkinType + u.TanLevel + u.Sensitivity
                + u.SunscreenAlert + u.ProtectionAlert + u.DeviceType + u.DeviceDoseAlert + u.DeviceReapplyAlert
                + df.format(u.SkinTypeDecimal).replace(",", ".") + u.CoinUUID + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        // Stays empty only until the reply is parsed; every failure path throws instead of
        // returning it.
        String userUuid = "";

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "AddUserToAccountV3";

        String data = "{\"token\":\"" + accessToken + "\","
                + " \"name\":\"" + escapeUnicode(u.Name) + "\","
                + " \"year_of_birth\":" + u.YearOfBirth + ","
                + " \"gender\":" + u.Gender + ","
                + " \"skin_type\":" + u.SkinType + ","
                + " \"tan_level\":" + u.TanLevel + ","
                + "\"sensitivity\":" + u.Sensitivity + ","
                + " \"sunscreen_alert\":" + u.SunscreenAlert + ","
                + " \"protection_alert\":" + u.ProtectionAlert + ","
                + " \"device_type\":" + u.DeviceType + ","
                + " \"device_dose_alert\":" + u.DeviceDoseAlert + ","
                + " \"device_reapply_alert\":" + u.DeviceReapplyAlert + ","
                + " \"skin_type_decimal\":" + u.SkinTypeDecimal + ","
                + "\"device_mac_address\":\"" + u.CoinUUID + "\","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("AddUserToAccountV3Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }

        // The new id is read from the nested User object; getJSONObject and getString throw if
        // either key is missing even when StatusCode is 200.
        JSONObject user = jo.getJSONObject("User");
        userUuid = user.getString("UserUUID");

        return userUuid;
    }

    /**
     * Exchanges email and password for the access token and shared secret that the token-based
     * methods take as arguments. It signs with the app secret from resources, as no account secret
     * is available before logon.
     */
    public LogonData logon(String email, String password, int appId) throws Exception {

        String utcDateTime = Utils.getCurrentDateTimeUTC();

        String toSign = email + password + appId + utcDateTime + m_Context.getString(R.string.app_shared_secret);

        String signature = Utils.sha256(toSign);

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "LogonV2";

        String data = "{\"email\":\"" + email + "\","
                + " \"password\":\"" + password + "\","
                + "\"app_id\":" + appId + ","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        // The reply carries the new AccessToken and SharedSecret and is parsed without being
        // logged.
        JSONObject jo = (new JSONObject(result)).getJSONObject("LogonV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            throw new Exception(statusText);
        }

        LogonData ld = new LogonData();

        ld.AccessToken = jo.getString("AccessToken");
        ld.SharedSecret = jo.getString("SharedSecret");

        return ld;
    }

    /**
     * Reports whether an email is registered for the app: StatusCode 200 means it exists, 201
     * means it does not, and any other code throws with StatusText.
     */
    public boolean accountExists(String email, int appId) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "AccountExistsV2";

        String utcDateTime = Utils.getCurrentDateTimeUTC();
        String toSign = email + appId + utcDateTime + m_Context.getString(R.string.app_shared_secret);
        String signature = Utils.sha256(toSign);

        String data = "{\"email\":\"" + email + "\","
                + "\"app_id\":" + appId + ","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("AccountExistsV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode == 200)
            return true;
        else if (statusCode == 201)
            return false;
        else
            throw new Exception(statusText);
    }

    /**
     * Fetches the account, its consent flags and all its users; for each user with a photo id it
     * downloads the image to external storage and replaces Photo with the local file path.
     * Downloads and writes run one user at a time, and any failure throws out of the method, so no
     * partial AccountData is returned.
     */
    public AccountData getAccount(String accessToken, String sharedSecret) throws Exception {
        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "GetAccountV2";

        String utcDateTime = Utils.getCurrentDateTimeUTC();
        String toSign = accessToken + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        String data = "{\"token\":\"" + accessToken + "\","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("GetAccountV2Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            if (statusCode == 401)
                (new UtilsSharedPreferences(m_Context)).putBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, true);

            throw new Exception(statusText);
        }

        JSONObject account = jo.getJSONObject("Account");

        AccountData a = new AccountData();

        a.Email = account.getString("Email");
        a.AccountUuid = account.getString("AccountUUID");
        a.DeviceNotificationToken = account.getString("DeviceNotificationToken");
        a.Backer = account.getBoolean("Backer");
        a.DailyReminder = account.getBoolean("DailyReminder");
        a.ProtectionAlert = account.getBoolean("ProtectionAlert");
        a.SunscreenAlert = account.getBoolean("SunscreenAlert");
        a.SPF = account.getInt("SPF");
        a.AccountType = account.getInt("AccountType");
        // Starts empty and receives one UserData per element of the Users array, in array order.
        a.Users = new ArrayList<>();

        // Three keys of the nested Consent object fill the fields GA, FA and DS; getBoolean throws
        // if any of them is missing.
        JSONObject consent = account.getJSONObject("Consent");
        a.Consent = new ConsentData();
        a.Consent.GA = consent.getBoolean("Google");
        a.Consent.FA = consent.getBoolean("Fabric");
        a.Consent.DS = consent.getBoolean("DarkSky");

        JSONArray users = account.getJSONArray("Users");

        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);

            UserData u = new UserData();

            // Name, year of birth, skin type, gender, user UUID and WristbandUUID are required:
            // getString and getInt throw JSONException when a key is absent, failing the whole
            // call.
            u.Name = user.getString("Name");
            u.YearOfBirth = user.getInt("YearOfBirth");
            u.SkinType = user.getInt("SkinType");
            u.Gender = user.getInt("Gender");
            u.UserUuid = user.getString("UserUUID");
            u.WristbandUUID = user.getString("WristbandUUID");

            // The keys checked with has are optional; when one is absent the field keeps the value
            // UserData was created with.
            if (user.has("TanLevel"))
                u.TanLevel = user.getInt("TanLevel");

            if (user.has("Sensitivity"))
                u.Sensitivity = user.getInt("Sensitivity");

            if (user.has("SunscreenAlert"))
                u.SunscreenAlert = user.getBoolean("SunscreenAlert");

            if (user.has("ProtectionAlert"))
                u.ProtectionAlert = user.getBoolean("ProtectionAlert");

            if (user.has("SunsenseDeviceType"))
                u.DeviceType = user.getInt("SunsenseDeviceType");

            if (user.has("DeviceDoseAlert"))
                u.DeviceDoseAlert = user.getBoolean("DeviceDoseAlert");

            if (user.has("DeviceReapplyAlert"))
                u.DeviceReapplyAlert = user.getBoolean("DeviceReapplyAlert");

            if (user.has("SkinTypeDecimal"))
                u.SkinTypeDecimal = user.getDouble("SkinTypeDecimal");

            // DeviceType can be filled from two keys; when both appear, this plain DeviceType key
            // is read second and wins.
            if (user.has("DeviceType"))
                u.DeviceType = user.getInt("DeviceType");

            // The DeviceMACAddress key fills CoinUUID, matching the device_mac_address key that
            // updateUser and addUserToAccount send.
            u.CoinUUID = user.getString("DeviceMACAddress");
            u.Photo = user.getString("Photo");

            // An empty Photo means no picture and is kept as the empty string; otherwise it holds
            // an image id used both in the download request and as the local file name.
            if (!u.Photo.equals("")) {
                String date = Utils.getCurrentDateTimeUTC();
                // Each photo gets its own fresh timestamp, signed with the token and photo id; the
                // signature is appended to the query unencoded while the token and timestamp are
                // URL-encoded.
                String userFileSignature = Utils.sha256(accessToken + u.Photo + date + sharedSecret);

                String urlFile = m_Context.getString(R.string.url_dorsalor_user_service_file) + "GetFileV2.aspx?"
                        + "token=" + URLEncoder.encode(accessToken, "utf-8")
                        + "&user_profile_image_uuid=" + u.Photo
                        + "&utc_date_time=" + URLEncoder.encode(date, "utf-8")
                        + "&signature=" + userFileSignature;

                // downloadData throws when the request fails or returns no bytes, so imageData is
                // non-empty past this point.
                byte[] imageData = downloadData(urlFile, false);

                // Example: with photo id abc and directory resource d, the target is the external
                // storage root, then d, then abc.png.
                String path = Environment.getExternalStorageDirectory() + "/" +
                        m_Context.getString(R.string.dorsalor_directory) + "/" + u.Photo + ".png";

                //force directory to exist
                File externalPath = new File(Environment.getExternalStorageDirectory() + "/" + m_Context.getString(R.string.dorsalor_directory));

                if (!externalPath.exists()) {
                    // mkdir creates only the last path level and its result is not checked; if it
                    // fails, opening the FileOutputStream below throws.
                    externalPath.mkdir();
                }

                // The photo id comes from the reply and becomes part of the path, so an id holding
                // a parent reference or a separator could point outside the directory; this
                // canonical-path check rejects it before anything is deleted or written.
                if (!isInsideDirectory(externalPath, new File(path))) {
                    throw new Exception("Invalid photo file name");
                }

                //force delete in case it is already created
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }

                Utils.log("Saving file " + path);

                // From here on Photo holds the local path rather than the server id, and that path
                // is what callers receive in the returned user list.
                u.Photo = path;

                // The finally block closes the stream even when the write throws; the exception
                // then propagates out of getAccount.
                FileOutputStream out = new FileOutputStream(path);
                try {
                    out.write(imageData, 0, imageData.length);
                    out.flush();
                } finally {
                    out.close();
                }
            }

            a.Users.add(u);
        }

        return a;
    }

    /**
     * Returns the shared secret that belongs to an existing access token; the request is signed
     * with the app secret from resources, since the account secret is the value being fetched.
     */
    public String getSharedSecret(String accessToken) throws Exception {
        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "GetSharedSecret";

        StringBuilder data = new StringBuilder();
        String utcDateTime = Utils.getCurrentDateTimeUTC();
        String toSign = accessToken + utcDateTime + m_Context.getString(R.string.app_shared_secret);
        String signature = Utils.sha256(toSign);


        String post = "{\"token\":\"" + accessToken + "\","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        data.append(post);

        Utils.log("REQUEST " + data.toString());

        String result = executeGeneric(url, data.toString(), false, null, GlobalConstants.CONTENT_TYPE_JSON);

        JSONObject jo = (new JSONObject(result)).getJSONObject("GetSharedSecretResult");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            throw new Exception(statusText);
        }

        return jo.getString("SharedSecret");
    }

    /**
     * Stores three consent switches, each signed as the word true or false in the order ga, fa,
     * ds. A non-200 StatusCode throws without setting the force-logout preference.
     */
    public void updateConsent(String accessToken, String sharedSecret, boolean ga, boolean fa, boolean ds) throws Exception {
        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "UpdateConsent";

        String utcDateTime = Utils.getCurrentDateTimeUTC();
        String toSign = accessToken + ga + fa + ds + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);


        String data = "{\"token\":\"" + accessToken + "\","
                + " \"ga\":" + ga + ","
                + " \"fa\":" + fa + ","
                + " \"ds\": " + ds + ","
                + " \"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("UpdateConsentResult");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            throw new Exception(statusText);
        }
    }

    /**
     * Posts a signed request and checks only that StatusCode is 200; no other part of the reply is
     * read and nothing is returned.
     */
    public void getMyData(String accessToken, String sharedSecret) throws Exception {
        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "GetMyData";

        String utcDateTime = Utils.getCurrentDateTimeUTC();
        String toSign = accessToken + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);


        String data = "{\"token\":\"" + accessToken + "\","
                + " \"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("GetMyDataResult");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            throw new Exception(statusText);
        }
    }

    /**
     * Registers a new account together with its first user and device in one call. Account-level
     * settings come from a, profile fields from u; the digest interleaves them in the order
     * written, so moving any term changes the signature.
     */
    public void createAccount(AccountData a, UserData u, String deviceId, String deviceName, String deviceOS, String appInstanceId, String deviceNotificationToken, int appId) throws Exception {

        String url = m_Context.getString(R.string.url_dorsalor_user_service) + "CreateAccountV3";

        DecimalFormat df = new DecimalFormat("#.00");
        String utcDateTime = Utils.getCurrentDateTimeUTC();
        // The app secret from resources signs this request, since the account and its own secret
        // are created by this call.
        String sharedSecret = m_Context.getString(R.string.app_shared_secret);
        String dailyReminderAt = "08:00";
        // Fixed to 0 and sent as a quoted string, while device_type goes out as a bare number.
        String deviceMacType = "0";

        String toSign = a.Email + a.Password + deviceName + deviceOS + deviceId + appInstanceId + deviceNotificationToken
                + u.Name + u.YearOfBirth + u.Gender + u.SkinType + a.SunscreenAlert + a.ProtectionAlert + a.DailyReminder
                + u.TanLevel + a.SPF + u.Sensitivity + appId + a.AccountType
                + dailyReminderAt + u.DeviceType + u.DeviceDoseAlert + u.DeviceReapplyAlert + df.format(u.SkinTypeDecimal).replace(",", ".") + u.CoinUUID + deviceMacType
                + utcDateTime + sharedSecret;
        String signature = Utils.sha256(toSign);

        String data = "{\"email\":\"" + a.Email + "\","
                + " \"password\":\"" + a.Password + "\","
                + " \"device_name\":\"" + deviceName + "\","
                + " \"device_os\": \"" + deviceOS + "\","
                + " \"device_id\":\"" + deviceId + "\","
                + " \"app_instance_id\":\"" + appInstanceId + "\","
                + " \"device_notification_token\":\"" + deviceNotificationToken + "\","
                + " \"name\":\"" + escapeUnicode(u.Name) + "\","
                + " \"year_of_birth\":" + u.YearOfBirth + ","
                + " \"gender\":" + u.Gender + ","
                + " \"skin_type\":" + u.SkinType + ","
                + " \"sunscreen_alert\":" + a.SunscreenAlert + ","
                + "\"protection_alert\":" + a.ProtectionAlert + ","
                + "\"daily_reminder\":" + a.DailyReminder + ","
                + "\"tan_level\":" + u.TanLevel + ","
                + "\"spf\":" + a.SPF + ","
                + "\"sensitivity\":" + u.Sensitivity + ","
                + "\"app_id\":" + appId + ","
                + "\"account_type\":" + a.AccountType + ","
                + " \"daily_reminder_at\":\"" + dailyReminderAt + "\","
                + " \"device_type\":" + u.DeviceType + ","
                + " \"device_dose_alert\":" + u.DeviceDoseAlert + ","
                + " \"device_reapply_alert\":" + u.DeviceReapplyAlert + ","
                + " \"skin_type_decimal\":" + u.SkinTypeDecimal + ","
                + "\"device_mac_address\":\"" + u.CoinUUID + "\","
                + "\"device_mac_type\":\"" + deviceMacType + "\","
                + "\"utc_date_time\":\"" + utcDateTime + "\","
                + "\"signature\":\"" + signature + "\"}";

        String result = executeGeneric(url, "" + data, false, null, GlobalConstants.CONTENT_TYPE_JSON);

        Utils.log("RESPONSE " + result);

        JSONObject jo = (new JSONObject(result)).getJSONObject("CreateAccountV3Result");

        int statusCode = jo.getInt("StatusCode");
        String statusText = jo.getString("StatusText");

        if (statusCode != 200) {
            throw new Exception(statusText);
        }
    }

    /**
     * Posts one file plus optional text fields as multipart/form-data and returns the response
     * body text. Text parts come first, then the file part, then a closing boundary with two
     * trailing dashes.
     */
    public String executeMultipart(String urlString, String fileName, String formFieldName, ArrayList<KeyValueData> formFieldValues, boolean secure) throws Exception {
        String result = "";

        Utils.log("URL " + urlString);

        URL url = new URL(urlString);

        HttpURLConnection conn;

        // secure only chooses the cast; openConnection returns the connection type for the URL's
        // scheme, so true with an http URL throws ClassCastException.
        if (secure) {
            conn = (HttpsURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setConnectTimeout(GlobalConstants.HTTP_CONNECT_TIME_OUT);
        conn.setReadTimeout(GlobalConstants.HTTP_READ_TIME_OUT);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        // Connection: Close asks the server to end the connection after this reply instead of
        // keeping it open for reuse.
        conn.setRequestProperty("Connection", "Close");

        StringBuilder beginData = new StringBuilder();

        // Each KeyValueData becomes one text part: a boundary line, a Content-Disposition header
        // naming the key, a blank line, then the value.
        for (KeyValueData item : formFieldValues) {
            beginData.append("--UMfQfStLqp5ofHqwcf_ppls3DIMpHWH7MNQVjom\r\n");
            beginData.append("Content-Disposition: form-data; name=\"" + item.Key + "\"\r\n\r\n");
            beginData.append(item.Value + "\r\n");
        }

        beginData.append("--UMfQfStLqp5ofHqwcf_ppls3DIMpHWH7MNQVjom\r\n");
        beginData.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + formFieldName + "\"\r\n");
        beginData.append("Content-Type: application/octet-stream\r\n\r\n");

        // Counted in chars; writeBytes later writes one byte per char, its low eight bits, so this
        // equals the number of header bytes sent.
        int beginLength = beginData.length();


        File f = new File(fileName);
        FileInputStream fis = new FileInputStream(f);
        byte[] bytes = new byte[(int) f.length()];
        fis.read(bytes, 0, bytes.length);
        fis.close();


        // Content-Length is the sum of the opening text, the file bytes and the closing text, for
        // example 150 + 20000 + 50 gives 20200.
        int fileLength = (int) f.length();

        StringBuilder endData = new StringBuilder();
        endData.append("\r\n");
        endData.append("--UMfQfStLqp5ofHqwcf_ppls3DIMpHWH7MNQVjom--\r\n\r\n");

        int endLength = endData.length();

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Length", "" + (beginLength + fileLength + endLength));
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=UMfQfStLqp5ofHqwcf_ppls3DIMpHWH7MNQVjom");

        Utils.log("Writing bytes... " + beginData.toString().getBytes().length);

        // Opening the output stream sends the request; the write order of opening text, file bytes
        // and closing text must match the Content-Length sum above.
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.writeBytes(beginData.toString());
        output.write(bytes);
        output.writeBytes(endData.toString());
        output.flush();
        output.close();

        // getInputStream throws on an error status; the error stream's body is then kept so it can
        // appear in the thrown message.
        try {
            result = getContent(conn.getInputStream());
        } catch (Exception e) {
            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                result = getContent(errorStream);
            }
        }

        conn.disconnect();

        int code = conn.getResponseCode();
        String msg = conn.getResponseMessage();

        Utils.log("CODE " + code);
        Utils.log("TEXT " + msg);

        // Any HTTP code other than 200 throws with code, reason, body, URL and file path;
        // uploadProfileImage then checks the service's own StatusCode on top of this.
        if (code != 200)
            throw new Exception(code + " " + msg + " " + result + " " + urlString + " " + f);

        return result;
    }

    /**
     * Fetches a URL with GET and returns the whole body as bytes, reading it in 16 KB chunks into
     * a growing buffer.
     */
    public byte[] downloadData(String urlString, boolean secure) throws Exception {
        byte[] result = null;

        Utils.log("URL " + urlString);

        URL url = new URL(urlString);

        HttpURLConnection conn;

        if (secure) {
            conn = (HttpsURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setConnectTimeout(GlobalConstants.HTTP_CONNECT_TIME_OUT);
        conn.setReadTimeout(GlobalConstants.HTTP_READ_TIME_OUT);
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");

        String content = "";

        try {
            InputStream in = conn.getInputStream();

            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            byte[] tmpBuffer = new byte[16384]; // 16K

            int count;
            while ((count = in.read(tmpBuffer, 0, tmpBuffer.length)) != -1) {
                outBuffer.write(tmpBuffer, 0, count);
            }

            outBuffer.flush();
            result = outBuffer.toByteArray();
        } catch (Exception e0) {
            Utils.log("Exception (inputstream): " + e0.toString());

            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                content = getContent(errorStream);
            }
        }

        conn.disconnect();

        int code = conn.getResponseCode();
        String msg = conn.getResponseMessage();

        Utils.log("CODE " + code);
        Utils.log("TEXT " + msg);

        // A missing or zero-length body is reported with the code 900, which overrides even an
        // HTTP 200, so callers never receive an empty array.
        if (result == null || (result != null && result.length == 0)) {
            code = 900;
            msg = "Failed to download pictures";
        }

        if (code != 200)
            throw new Exception(code + " " + msg + " " + content + " " + urlString);

        return result;
    }

    /**
     * Sends data as a POST body with the given content type, or a GET when data is null, and
     * returns the response text. An Authorization header is added when authorization is non-null,
     * and any HTTP code other than 200 throws with code, reason, body, URL and the sent data.
     */
    private String executeGeneric(String urlString, String data, boolean isDownload, String authorization, String contentType) throws Exception {
        String result = "";

        URL url = new URL(urlString);

        HttpURLConnection conn;

        // HTTPS is chosen when https: appears anywhere in the URL string; the cast succeeds only
        // when the URL's scheme itself is https.
        if (urlString.contains("https:")) {
            conn = (HttpsURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setConnectTimeout(GlobalConstants.HTTP_CONNECT_TIME_OUT);
        conn.setReadTimeout(GlobalConstants.HTTP_READ_TIME_OUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("Referer", "Android App");

        if (data != null) {
            conn.setRequestMethod("POST");
            // Content-Length counts the bytes of data in the platform default charset, the same
            // encoding getBytes uses when the body is written; in UTF-8 the one char ë counts as 2
            // bytes.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
            conn.setRequestProperty("Content-Type", contentType);
        } else {
            conn.setRequestMethod("GET");
        }

        if (authorization != null)
            conn.setRequestProperty("Authorization", authorization);

        // Send request
        if (data != null && !data.equals("")) {
            Utils.log("Writing bytes... " + data.getBytes().length);

            // An empty string still goes out as a POST with Content-Length 0, but no output stream
            // is opened for it.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(data.getBytes());
            wr.flush();
            wr.close();
        }

        // Reads the normal body, or the error body when getInputStream throws on an error status,
        // so a failing request still reports the server's text.
        try {
            result = getContent(conn.getInputStream());
        } catch (Exception e0) {
            Utils.log("Exception (inputstream): " + e0.toString());

            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                result = getContent(errorStream);
            }
        }

        conn.disconnect();

        int code = conn.getResponseCode();
        String msg = conn.getResponseMessage();

        Utils.log("CODE " + code);
        Utils.log("TEXT " + msg);

        if (code != 200)
            throw new Exception(code + " " + msg + " " + result + " " + urlString + " " + data);

        return result;
    }

    /**
     * Canonical paths resolve dot segments and symbolic links before comparing, so ext/d/../x.png
     * becomes ext/x.png and fails. The separator is appended so a sibling such as ext/d2/a.png is
     * not taken as inside ext/d; the directory path itself also fails, since it lacks that
     * trailing separator.
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        return filePath.startsWith(directoryPath + File.separator);
    }

    /**
     * Reads the stream to its end and decodes all bytes with the platform default charset; an
     * empty stream yields an empty string, and the stream is left open.
     */
    private String getContent(InputStream in) throws Exception {
        String result;

        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        byte[] tmpBuffer = new byte[16384]; // 16K

        int count;
        while ((count = in.read(tmpBuffer, 0, tmpBuffer.length)) != -1) {
            outBuffer.write(tmpBuffer, 0, count);
        }

        outBuffer.flush();

        result = new String(outBuffer.toByteArray());

        return result;
    }

    /**
     * Readies text for a quoted JSON string: double quotes and backslashes are removed outright,
     * not escaped, and each char at or above 0x80 becomes a backslash followed by u and four
     * lowercase hex digits, so ë (0xEB) becomes a backslash then u00eb. A character outside the
     * Basic Multilingual Plane is two chars and yields two such escapes. A null input throws
     * NullPointerException.
     */
    public String escapeUnicode(String input) {
        String final_input = input.toString().replace("\"", "").toString().replace("\\", "");

        StringBuilder b = new StringBuilder(final_input.length());
        Formatter f = new Formatter(b);

        for (char c : final_input.toCharArray()) {
            // Chars below 0x80 are plain ASCII and are copied unchanged.
            if (c < 0x80) {
                b.append(c);
            } else {
                f.format("\\u%04x", (int) c);
            }
        }

        // Closing the Formatter leaves the StringBuilder intact, as a StringBuilder is not
        // Closeable; its text is what gets returned.
        f.close();

        return b.toString();
    }
}
