// Part of the local replacement of the app's servers: the user service, its sessions and its files.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Accounts keyed by e-mail, each with its users (owner first); sessions keyed by AccessToken; profile
 * pictures keyed by image id. Every request is checked against the signature the app makes, and a
 * bad signature, a stale time or an unknown token answers StatusCode 401.
 */
public class UserService {
    private static final int CLOCK_SKEW_SECONDS = 5 * 60;
    private static final String BOUNDARY_KEY = "boundary=";

    Settings settings;

    private final String appSecret = Backend.cfg("app_shared_secret");
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();

    /** Field names are the ones GetAccountV2 answers with; transient fields are not sent. */
    static class Account {
        String Email;
        String AccountUUID = UUID.randomUUID().toString();
        String DeviceNotificationToken = "";
        boolean Backer;
        boolean DailyReminder;
        boolean ProtectionAlert;
        boolean SunscreenAlert;
        int SPF;
        int AccountType;
        Consent Consent = new Consent();
        List<User> Users = new ArrayList<>();
        transient String password;
        transient String dailyReminderAt;
        transient String deviceId;
        transient String deviceName;
        transient String deviceOs;
        transient String appInstanceId;
        transient String deviceMacType;
    }

    static class Consent {
        boolean Google;
        boolean Fabric;
        boolean DarkSky;
    }

    static class User {
        String UserUUID = UUID.randomUUID().toString();
        String Name;
        int YearOfBirth;
        int Gender;
        int SkinType;
        int TanLevel;
        int Sensitivity;
        boolean SunscreenAlert;
        boolean ProtectionAlert;
        int DeviceType;
        boolean DeviceDoseAlert;
        boolean DeviceReapplyAlert;
        double SkinTypeDecimal;
        String DeviceMACAddress;
        String WristbandUUID = "";
        String Photo = "";
        transient boolean isIos;
    }

    static class Session {
        Account account;
        String sharedSecret;
    }

    /** A refusal: its code and text go back as StatusCode and StatusText. */
    static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** The fields of a request; s() gives a value as the app wrote it into the signed string. */
    static class Request {
        final JsonObject body;

        Request(JsonObject body) {
            this.body = body;
        }

        static Request of(Map<String, String> fields) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                o.addProperty(e.getKey(), e.getValue());
            }
            return new Request(o);
        }

        String s(String name) throws Refused {
            JsonElement e = body.get(name);
            if (e == null || !e.isJsonPrimitive()) {
                throw new Refused(400, "The request has no " + name + ".");
            }
            return e.getAsString();
        }

        int i(String name) throws Refused {
            try {
                return Integer.parseInt(s(name));
            } catch (NumberFormatException e) {
                throw new Refused(400, name + " must be a whole number.");
            }
        }

        boolean z(String name) throws Refused {
            String v = s(name);
            if (!v.equals("true") && !v.equals("false")) {
                throw new Refused(400, name + " must be true or false.");
            }
            return Boolean.parseBoolean(v);
        }

        double d(String name) throws Refused {
            try {
                return Double.parseDouble(s(name));
            } catch (NumberFormatException e) {
                throw new Refused(400, name + " must be a number.");
            }
        }
    }

    // ---- HTTP entry points ----

    void handle(HttpExchange ex) throws Exception {
        String endpoint = ex.getRequestURI().getPath().substring(Backend.path("url_dorsalor_user_service").length());
        if (!"POST".equals(ex.getRequestMethod())) {
            Backend.send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        if (endpoint.equals("GetSystemSettings")) {
            settings.handle(ex);
            return;
        }
        JsonObject body = Backend.readJson(ex);
        JsonObject result;
        try {
            if (body == null) {
                throw new Refused(400, "The request is not a JSON object.");
            }
            synchronized (this) {
                result = call(endpoint, new Request(body));
            }
        } catch (Refused r) {
            result = status(r.code, r.getMessage());
        }
        if (result == null) {
            Backend.send(ex, 404, "text/plain", ("No endpoint " + endpoint).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        Backend.log(endpoint + " -> " + result.get("StatusCode") + " " + result.get("StatusText").getAsString());
        JsonObject wrapper = new JsonObject();
        wrapper.add(endpoint + "Result", result);
        Backend.sendJson(ex, 200, wrapper);
    }

    void handleFile(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring(Backend.path("url_dorsalor_user_service_file").length());
        if (name.equals("UploadFileV2.aspx") && "POST".equals(ex.getRequestMethod())) {
            JsonObject result;
            try {
                synchronized (this) {
                    result = upload(Request.of(Backend.query(ex)), ex.getRequestHeaders().getFirst("Content-Type"),
                            Backend.readBody(ex));
                }
            } catch (Refused r) {
                result = status(r.code, r.getMessage());
            }
            Backend.log("UploadFileV2 -> " + result.get("StatusCode") + " " + result.get("StatusText").getAsString());
            JsonObject wrapper = new JsonObject();
            wrapper.add("UploadFileV2Result", result);
            Backend.sendJson(ex, 200, wrapper);
        } else if (name.equals("GetFileV2.aspx") && "GET".equals(ex.getRequestMethod())) {
            Map<String, String> fields = Backend.query(ex);
            // The app puts the Base64 signature into this URL without encoding it, so a '+' in it
            // arrives as '+', which URL decoding would turn into a space.
            String raw = Backend.rawQuery(ex).get("signature");
            if (raw != null) {
                fields.put("signature", raw.contains("%") ? Backend.decode(raw) : raw);
            }
            byte[] photo;
            try {
                synchronized (this) {
                    photo = download(Request.of(fields));
                }
            } catch (Refused r) {
                Backend.log("GetFileV2 -> " + r.code + " " + r.getMessage());
                Backend.send(ex, r.code, "text/plain", r.getMessage().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Backend.log("GetFileV2 -> " + photo.length + " bytes");
            Backend.send(ex, 200, "image/png", photo);
        } else {
            Backend.send(ex, 404, "text/plain", ("No file endpoint " + name).getBytes(StandardCharsets.US_ASCII));
        }
    }

    // ---- endpoints ----

    private JsonObject call(String endpoint, Request r) throws Refused {
        switch (endpoint) {
            case "LogonV2": return logon(r);
            case "AccountExistsV2": return accountExists(r);
            case "ForgotPasswordV2": return forgotPassword(r);
            case "CreateAccountV3": return createAccount(r);
            case "GetAccountV2": return getAccount(r);
            case "GetSharedSecret": return getSharedSecret(r);
            case "UpdateAccountDeviceNotificationTokenV2": return updateDeviceNotificationToken(r);
            case "UpdateAccountSettingsV2": return updateAccountSettings(r);
            case "UpdateAccountSPFV2": return updateAccountSpf(r);
            case "UpdateAccountLogInV2": return updateAccountLogIn(r);
            case "AddUserToAccountV3": return addUser(r);
            case "UpdateUserV3": return updateUser(r);
            case "DeleteUserV2": return deleteUser(r);
            case "DeleteAccountV2": return deleteAccount(r);
            case "SendFeedbackV2": return sendFeedback(r);
            case "UpdateConsent": return updateConsent(r);
            case "GetMyData": return getMyData(r);
            default: return null;
        }
    }

    private JsonObject logon(Request r) throws Refused {
        String email = r.s("email");
        String password = r.s("password");
        checkTime(r);
        verify(r, email + password + r.s("app_id") + r.s("utc_date_time") + appSecret);
        Account account = accounts.get(key(email));
        if (account == null || !account.password.equals(password)) {
            throw new Refused(403, "Wrong e-mail or password.");
        }
        Session session = new Session();
        session.account = account;
        session.sharedSecret = Backend.newId();
        String token = Backend.newId();
        sessions.put(token, session);
        JsonObject result = ok();
        result.addProperty("AccessToken", token);
        result.addProperty("SharedSecret", session.sharedSecret);
        return result;
    }

    private JsonObject accountExists(Request r) throws Refused {
        String email = r.s("email");
        checkTime(r);
        verify(r, email + r.s("app_id") + r.s("utc_date_time") + appSecret);
        return accounts.containsKey(key(email))
                ? status(200, "An account with this e-mail exists.")
                : status(201, "There is no account with this e-mail.");
    }

    private JsonObject forgotPassword(Request r) throws Refused {
        String email = r.s("email");
        checkTime(r);
        verify(r, email + r.s("app_id") + r.s("utc_date_time") + appSecret);
        if (!accounts.containsKey(key(email))) {
            throw new Refused(404, "There is no account with this e-mail.");
        }
        // The reply says an e-mail with a reset link was sent, but this stub sends nothing, only
        // logs the request, and leaves the password unchanged.
        Backend.log("password reset asked for " + email + " (no e-mail is sent from here)");
        return status(200, "An e-mail with a link to choose a new password has been sent.");
    }

    private JsonObject createAccount(Request r) throws Refused {
        final String email = r.s("email");
        final String password = r.s("password");
        final String head = email + password + r.s("device_name") + r.s("device_os") + r.s("device_id")
                + r.s("app_instance_id") + r.s("device_notification_token") + r.s("name") + r.s("year_of_birth")
                + r.s("gender") + r.s("skin_type") + r.s("sunscreen_alert") + r.s("protection_alert")
                + r.s("daily_reminder") + r.s("tan_level") + r.s("spf") + r.s("sensitivity") + r.s("app_id")
                + r.s("account_type") + r.s("daily_reminder_at") + r.s("device_type") + r.s("device_dose_alert")
                + r.s("device_reapply_alert");
        final String tail = r.s("device_mac_address") + r.s("device_mac_type") + r.s("utc_date_time") + appSecret;
        checkTime(r);
        verify(r, r.d("skin_type_decimal"), df -> head + df + tail);
        if (!email.contains("@") || password.isEmpty()) {
            throw new Refused(400, "An e-mail address and a password are needed.");
        }
        if (accounts.containsKey(key(email))) {
            throw new Refused(409, "An account with this e-mail already exists.");
        }
        Account a = new Account();
        a.Email = email;
        a.password = password;
        a.AccountType = r.i("account_type");
        a.SPF = r.i("spf");
        a.SunscreenAlert = r.z("sunscreen_alert");
        a.ProtectionAlert = r.z("protection_alert");
        a.DailyReminder = r.z("daily_reminder");
        a.dailyReminderAt = r.s("daily_reminder_at");
        a.deviceName = r.s("device_name");
        a.deviceOs = r.s("device_os");
        a.deviceId = r.s("device_id");
        a.appInstanceId = r.s("app_instance_id");
        a.DeviceNotificationToken = r.s("device_notification_token");
        a.deviceMacType = r.s("device_mac_type");
        User owner = new User();
        readUser(r, owner);
        a.Users.add(owner);
        accounts.put(key(email), a);
        Backend.log("account created for " + email + " with user " + owner.Name);
        return ok();
    }

    private JsonObject getAccount(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("utc_date_time") + s.sharedSecret);
        JsonObject result = ok();
        result.add("Account", Backend.GSON.toJsonTree(s.account));
        return result;
    }

    private JsonObject getSharedSecret(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("utc_date_time") + appSecret);
        JsonObject result = ok();
        result.addProperty("SharedSecret", s.sharedSecret);
        return result;
    }

    private JsonObject updateDeviceNotificationToken(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("app_instance_id") + r.s("device_notification_token") + r.s("device_id")
                + r.s("device_name") + r.s("device_os") + r.s("utc_date_time") + s.sharedSecret);
        Account a = s.account;
        a.appInstanceId = r.s("app_instance_id");
        a.DeviceNotificationToken = r.s("device_notification_token");
        a.deviceId = r.s("device_id");
        a.deviceName = r.s("device_name");
        a.deviceOs = r.s("device_os");
        return ok();
    }

    private JsonObject updateAccountSettings(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("sunscreen_alert") + r.s("protection_alert") + r.s("daily_reminder")
                + r.s("daily_reminder_at") + r.s("utc_date_time") + s.sharedSecret);
        s.account.SunscreenAlert = r.z("sunscreen_alert");
        s.account.ProtectionAlert = r.z("protection_alert");
        s.account.DailyReminder = r.z("daily_reminder");
        s.account.dailyReminderAt = r.s("daily_reminder_at");
        return ok();
    }

    private JsonObject updateAccountSpf(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("spf") + r.s("utc_date_time") + s.sharedSecret);
        s.account.SPF = r.i("spf");
        return ok();
    }

    private JsonObject updateAccountLogIn(Request r) throws Refused {
        Session s = session(r);
        String email = r.s("email");
        String password = r.s("password");
        checkTime(r);
        verify(r, r.s("token") + email + password + r.s("account_type") + r.s("utc_date_time") + s.sharedSecret);
        if (!email.contains("@") || password.isEmpty()) {
            throw new Refused(400, "An e-mail address and a password are needed.");
        }
        Account other = accounts.get(key(email));
        if (other != null && other != s.account) {
            throw new Refused(409, "An account with this e-mail already exists.");
        }
        accounts.remove(key(s.account.Email));
        s.account.Email = email;
        s.account.password = password;
        s.account.AccountType = r.i("account_type");
        accounts.put(key(email), s.account);
        return ok();
    }

    private JsonObject addUser(Request r) throws Refused {
        Session s = session(r);
        final String[] fields = userSignature(r);
        final String head = r.s("token") + fields[0];
        final String tail = fields[1] + r.s("utc_date_time") + s.sharedSecret;
        checkTime(r);
        verify(r, r.d("skin_type_decimal"), df -> head + df + tail);
        User u = new User();
        readUser(r, u);
        s.account.Users.add(u);
        JsonObject user = new JsonObject();
        user.addProperty("UserUUID", u.UserUUID);
        JsonObject result = ok();
        result.add("User", user);
        return result;
    }

    private JsonObject updateUser(Request r) throws Refused {
        Session s = session(r);
        final String[] fields = userSignature(r);
        final String head = r.s("token") + r.s("user_uuid") + fields[0];
        final String tail = fields[1] + r.s("is_ios") + r.s("utc_date_time") + s.sharedSecret;
        checkTime(r);
        verify(r, r.d("skin_type_decimal"), df -> head + df + tail);
        User u = user(s.account, r.s("user_uuid"));
        readUser(r, u);
        u.isIos = r.z("is_ios");
        return ok();
    }

    private JsonObject deleteUser(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("user_uuid") + r.s("utc_date_time") + s.sharedSecret);
        User u = user(s.account, r.s("user_uuid"));
        if (s.account.Users.get(0) == u) {
            throw new Refused(400, "The account's own user can't be deleted; delete the account instead.");
        }
        s.account.Users.remove(u);
        photos.remove(u.Photo);
        return ok();
    }

    private JsonObject deleteAccount(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("user_uuid") + r.s("utc_date_time") + s.sharedSecret);
        user(s.account, r.s("user_uuid"));
        Account a = s.account;
        accounts.remove(key(a.Email));
        for (User u : a.Users) {
            photos.remove(u.Photo);
        }
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().account == a) {
                it.remove();
            }
        }
        Backend.log("account " + a.Email + " deleted");
        return ok();
    }

    private JsonObject sendFeedback(Request r) throws Refused {
        Session s = session(r);
        String feedback64 = r.s("feedback");
        checkTime(r);
        verify(r, r.s("token") + feedback64 + r.s("utc_date_time") + s.sharedSecret);
        String text;
        try {
            text = new String(Base64.getDecoder().decode(feedback64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refused(400, "The feedback is not Base64.");
        }
        feedback.add(s.account.Email + ": " + text);
        Backend.log("feedback from " + s.account.Email + ": " + text);
        return status(200, "Thank you for your feedback.");
    }

    private JsonObject updateConsent(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("ga") + r.s("fa") + r.s("ds") + r.s("utc_date_time") + s.sharedSecret);
        s.account.Consent.Google = r.z("ga");
        s.account.Consent.Fabric = r.z("fa");
        s.account.Consent.DarkSky = r.z("ds");
        return ok();
    }

    private JsonObject getMyData(Request r) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("utc_date_time") + s.sharedSecret);
        // The reply says the data will be sent to the account's address, but this stub only writes
        // the account's JSON to the log, without the transient fields, which Gson skips.
        Backend.log("data asked for by " + s.account.Email + " (not e-mailed from here): "
                + Backend.GSON.toJson(s.account));
        return status(200, "Your data will be sent to " + s.account.Email + ".");
    }

    private JsonObject upload(Request r, String contentType, byte[] body) throws Refused {
        Session s = session(r);
        checkTime(r);
        verify(r, r.s("token") + r.s("user_uuid") + r.s("utc_date_time") + s.sharedSecret);
        User u = user(s.account, r.s("user_uuid"));
        byte[] picture = filePart(contentType, body);
        if (picture.length == 0) {
            throw new Refused(400, "The picture is empty.");
        }
        photos.remove(u.Photo);
        u.Photo = Backend.newId();
        photos.put(u.Photo, picture);
        return ok();
    }

    private byte[] download(Request r) throws Refused {
        Session s = session(r);
        String photo = r.s("user_profile_image_uuid");
        checkTime(r);
        verify(r, r.s("token") + photo + r.s("utc_date_time") + s.sharedSecret);
        for (User u : s.account.Users) {
            if (u.Photo.equals(photo) && photos.containsKey(photo)) {
                return photos.get(photo);
            }
        }
        throw new Refused(404, "No such picture.");
    }

    // ---- helpers ----

    /** USIG, the user fields in the order the app signs them: the parts before and after DF(skin_type_decimal). */
    private static String[] userSignature(Request r) throws Refused {
        return new String[] {
                r.s("name") + r.s("year_of_birth") + r.s("gender") + r.s("skin_type") + r.s("tan_level")
                        + r.s("sensitivity") + r.s("sunscreen_alert") + r.s("protection_alert") + r.s("device_type")
                        + r.s("device_dose_alert") + r.s("device_reapply_alert"),
                r.s("device_mac_address")};
    }

    private static void readUser(Request r, User u) throws Refused {
        u.Name = r.s("name");
        u.YearOfBirth = r.i("year_of_birth");
        u.Gender = r.i("gender");
        u.SkinType = r.i("skin_type");
        u.TanLevel = r.i("tan_level");
        u.Sensitivity = r.i("sensitivity");
        u.DeviceType = r.i("device_type");
        u.DeviceDoseAlert = r.z("device_dose_alert");
        u.DeviceReapplyAlert = r.z("device_reapply_alert");
        u.SkinTypeDecimal = r.d("skin_type_decimal");
        u.DeviceMACAddress = r.s("device_mac_address");
        u.SunscreenAlert = r.z("sunscreen_alert");
        u.ProtectionAlert = r.z("protection_alert");
    }

    private static User user(Account a, String uuid) throws Refused {
        for (User u : a.Users) {
            if (u.UserUUID.equals(uuid)) {
                return u;
            }
        }
        throw new Refused(404, "This account has no such user.");
    }

    private Session session(Request r) throws Refused {
        Session s = sessions.get(r.s("token"));
        if (s == null) {
            throw new Refused(401, "You have been signed out. Please sign in again.");
        }
        return s;
    }

    private static void checkTime(Request r) throws Refused {
        LocalDateTime t = Backend.parseDateTime(r.s("utc_date_time"));
        if (t == null || Math.abs(Duration.between(t, Backend.nowUtc()).getSeconds()) > CLOCK_SKEW_SECONDS) {
            throw new Refused(401, "The device clock is off. Please set the right time and try again.");
        }
    }

    private static void verify(Request r, String toSign) throws Refused {
        if (!Backend.signed(r.s("signature"), toSign)) {
            throw badSignature();
        }
    }

    /**
     * For signed strings holding DF(x): the app formats with "#.00", which rounds ties half-even on
     * the JDK and may round them half-up on Android, so both are accepted.
     */
    private static void verify(Request r, double x, Function<String, String> toSign) throws Refused {
        String signature = r.s("signature");
        if (!Backend.signed(signature, toSign.apply(df(x, RoundingMode.HALF_EVEN)))
                && !Backend.signed(signature, toSign.apply(df(x, RoundingMode.HALF_UP)))) {
            throw badSignature();
        }
    }

    private static Refused badSignature() {
        Backend.log("signature check failed");
        return new Refused(401, "The request's signature is not valid.");
    }

    static String df(double x, RoundingMode mode) {
        DecimalFormat f = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        f.setRoundingMode(mode);
        return f.format(x);
    }

    private static byte[] filePart(String contentType, byte[] body) throws Refused {
        int at = contentType == null ? -1 : contentType.indexOf(BOUNDARY_KEY);
        if (at < 0) {
            throw new Refused(400, "The picture must be sent as multipart/form-data.");
        }
        String boundary = contentType.substring(at + BOUNDARY_KEY.length()).split(";")[0].trim();
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
        int end = headerEnd < 0 ? -1
                : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII), headerEnd + 4);
        if (end < 0) {
            throw new Refused(400, "The multipart body is incomplete.");
        }
        byte[] part = new byte[end - headerEnd - 4];
        System.arraycopy(body, headerEnd + 4, part, 0, part.length);
        return part;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static JsonObject status(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("StatusCode", code);
        o.addProperty("StatusText", text);
        return o;
    }

    private static JsonObject ok() {
        return status(200, "OK");
    }
}
