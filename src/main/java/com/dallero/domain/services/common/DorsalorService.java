/*
 * Runs as the app's background worker. Callers start it with an Intent whose category names one
 * request, and onStartCommand routes that category to a handler. Most handlers run on a thread of
 * their own and call the server through WebAccess, usually with the access token and shared secret
 * kept in shared preferences. Most also broadcast an Intent named after the request with an _OK or
 * _FAILED suffix, the failure carrying the exception text under MSG. Input and results also pass
 * through static fields of DorsalorApplication such as CurrentAccount, CurrentUser,
 * CurrentTempFilename and FacebookAccessToken, so a caller must fill them before it starts the
 * matching request.
 */
package com.dallero.domain.services.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.util.Pair;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.common.LogonData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.net.WebAccess;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.entity.AppUpdateResult;
import com.dallero.domain.services.alarm.DorsalorAlarms;
import com.dallero.domain.services.dosegrabber.DoseGrabberService;
import com.dallero.domain.services.program.ProgramService;
import com.dallero.domain.services.user.UserService;
import com.dallero.domain.services.uv.UvDayType;
import com.dallero.domain.services.uv.UvService;
import com.dallero.presenter.common.DefaultSubscriber;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * Created once by the system, so onCreate builds the helper services a single time, and
 * onStartCommand runs again for every request delivered while the instance stays alive.
 */
public class DorsalorService extends Service {
    private ProgramService m_ProgramService;
    private UserService m_UserService;
    private UvService m_UvService;
    private StartUpService m_StartUpService;
    /**
     * Filled only when a DOSE_ALARM request arrives, from the application-wide grabber, so it
     * stays null until the first dose alarm.
     */
    private DoseGrabberService m_Grabber = null;
    /**
     * Supplies the RxJava schedulers used by updateSettings: a new thread for the work and the
     * main thread for delivering results.
     */
    private ThreadProvider m_ThreadProvider;

    /**
     * Each of the three subscribers below is kept in a field so that the next request of the same
     * kind can unsubscribe the previous one before starting again, which leaves at most one live
     * subscription of each kind.
     */
    private Subscriber m_ForceUvDataSubscriber;
    private UvDataSubscriber m_UvDataSubscriber;
    private Subscriber m_UpdateSettingsSubscriber;

    /**
     * Rebuilds the saved notifications when the wall clock or time zone changes, since times
     * already scheduled would otherwise refer to the old clock.
     */
    private final BroadcastReceiver m_timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // TIME_TICK is also registered in onStartCommand, but ticks fail this test and are
            // ignored here.
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                DorsalorAlarms.saveNotifications(getBaseContext());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; every request arrives through startService
        // Intents instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O onwards a service started in the background must enter the foreground
        // quickly or the system stops it, so a persistent notification is shown under a fixed id.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground(19191919, DorsalorAlarms.getBackgroundNotification(getBaseContext()));
        }
        Utils.log("Service started");
        // The helpers share the base context and live for as long as the service does; handlers
        // started later rely on them being set here.
        m_ThreadProvider = new ThreadProvider();
        m_ProgramService = new ProgramService(getBaseContext());
        m_UserService = new UserService(getBaseContext());
        m_UvService = new UvService(getBaseContext());
        m_StartUpService = new StartUpService(getBaseContext());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The receiver is registered again on every start command, not only once in onCreate.
        super.onStartCommand(intent, flags, startId);

        // TICK, TIMEZONE_CHANGED and TIME_CHANGED are all routed to the same receiver, which acts
        // only on the last two.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(m_timeChangedReceiver, intentFilter);

        // getCategories returns null for an Intent without categories, so every caller must add at
        // least one category or this loop throws.
        for (String category : intent.getCategories()){
            Utils.log("Service received " + category);
        }

        // The tests run in this fixed order and only the first category that matches is handled,
        // so an Intent carrying two request categories triggers only the earlier one in this
        // chain.
        if (intent.getCategories().contains("DOWNLOAD_UV_DATA")) {
            // Missing extra means a normal read of stored data; true asks UvService for a fresh
            // download instead.
            boolean forceDownload = intent.getBooleanExtra("FORCE_DOWNLOAD", false);
            downloadUVData(intent, forceDownload);
        } else
        if (intent.getCategories().contains("HANDLE_IMAGE")) {
            handleImage(intent);
        } else
        if (intent.getCategories().contains("DOSE_ALARM")) {
            doseAlarm(intent);
        } else
        if (intent.getCategories().contains("CREATE_ACCOUNT")) {
            createAccount(intent);
        } else
        if (intent.getCategories().contains("CHECK_ACCOUNT")) {
            checkAccount(intent);
        } else
        if (intent.getCategories().contains("SEND_FEEDBACK")) {
            sendFeedback(intent);
        } else
        if (intent.getCategories().contains("UPDATE_ACCOUNT_WITH_USERS")) {
            updateAccountWithUsers();
        } else
        if (intent.getCategories().contains("SIGN_IN")) {
            signIn(intent);
        } else
        if (intent.getCategories().contains("FORGOT_PASSWORD")) {
            forgotPassword(intent);
        } else
        if (intent.getCategories().contains("DELETE_USER")) {
            deleteUser(intent);
        } else
        if (intent.getCategories().contains("DELETE_ACCOUNT")) {
            deleteAccount(intent);
        } else
        if (intent.getCategories().contains("SAVE_ACCOUNT_SETTINGS")) {
            saveAccountSettings(intent);
        } else
        if (intent.getCategories().contains("UPDATE_USER")) {
            updateUser(intent);
        } else
        if (intent.getCategories().contains("UPDATE_ACCOUNT_LOGIN")) {
            updateAccountLogIn(intent);
        } else
        if (intent.getCategories().contains("CREATE_ACCOUNT_WITH_FACEBOOK")) {
            createAccountWithFacebook(intent);
        } else
        if (intent.getCategories().contains("SIGN_IN_WITH_FACEBOOK")) {
            signInWithFacebook(intent);
        } else
        if (intent.getCategories().contains("COIN_CLASSIC_ALARM")) {
            coinClassicAlert(intent);
        } else
        if (intent.getCategories().contains("DAILY")) {
            daily(intent);
        } else
        if (intent.getCategories().contains("PROTECTION_ALERT")) {
            protectionAlert(intent);
        } else
        if (intent.getCategories().contains("SUNSCREEN_ALERT")) {
            sunscreenAlert(intent);
        } else
        if (intent.getCategories().contains("REGISTER")) {
            register(intent);
        } else
        if (intent.getCategories().contains("DOWNLOAD_SETTINGS")) {
            updateSettings(intent);
        } else
        if (intent.getCategories().contains("UPDATE_CONSENT")) {
            updateConsent(intent);
        } else
        if (intent.getCategories().contains("GET_MY_DATA")) {
            getMyData(intent);
        }

        // NOT_STICKY: if the process is killed, the system does not restart the service on its
        // own; each request must be sent again by its caller.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onStartCommand so the context does not keep a receiver
        // belonging to a dead service.
        unregisterReceiver(m_timeChangedReceiver);
    }

    /**
     * Reads the photo at DorsalorApplication.CurrentTempFilename, turns it upright from its EXIF
     * tag, scales its longer side to 1024 pixels, crops a square and writes the result back to the
     * same path as PNG, then broadcasts HANDLE_IMAGE_OK or HANDLE_IMAGE_FAILED with MSG. The work
     * runs on a new thread because decoding and encoding a full photo would block the main thread.
     */
    private void handleImage(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("handle image " + DorsalorApplication.CurrentTempFilename);
                Intent message = null;
                try {
                    // The EXIF tag is read from the file before decoding, because BitmapFactory
                    // ignores orientation and returns the pixels as stored by the camera.
                    ExifInterface exif = new ExifInterface( DorsalorApplication.CurrentTempFilename);
                    float rotation = 0;
                    // Only the three pure rotation values are mapped; a missing tag defaults to
                    // NORMAL, and mirrored or transposed values also fall through, leaving
                    // rotation at 0.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                        rotation = 270;
                    else
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                        rotation = 180;
                    else
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                        rotation = 90;

                    // The matrix rotates clockwise by the chosen angle when it is applied in
                    // createBitmap below.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    Utils.log("Rotation " + rotation);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 decodes every second pixel in each direction, so a
                    // 4000x3000 photo arrives as about 2000x1500 and uses a quarter of the memory.
                    options.inSampleSize = 2;

                    // decodeFile returns null for an unreadable or non-image file, which makes the
                    // next line throw and ends in the failure broadcast.
                    Bitmap oldBitmap = BitmapFactory.decodeFile(DorsalorApplication.CurrentTempFilename, options);
                    // Filtering is enabled so the rotated pixels are interpolated; with rotation 0
                    // this still returns an upright bitmap of the same size.
                    Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);

                    // sc is the target width and scH the target height; both start at 1024 and the
                    // branch below shrinks the shorter side to keep the aspect ratio, while x and
                    // y give the crop origin.
                    double oldH = newBitmap.getHeight(), oldW = newBitmap.getWidth();
                    double sc = 1024;
                    double scH = 1024;
                    int x = 0, y = 0;

                    Utils.log("Rotated image is W " + oldW + " H " + oldH);

                    // Portrait case, traced: a 1500x2000 rotated bitmap gives sc = 1024 / 2000 *
                    // 1500 = 768 and scH stays 1024, so the image becomes 768x1024 and the crop
                    // starts 128 pixels from the top. y stays 128 for every portrait image, so the
                    // crop sits centred only for a 3:4 shape, and a scaled width above 896 would
                    // push y plus the side past 1024 and make the crop throw.
                    if (oldH > oldW) {
                        Utils.log("Portrait");
                        sc = (1024.0 / oldH) * oldW;
                        y = 128;
                    }
                    else {
                        // Landscape case, also taken for square input: a 2000x1500 bitmap gives
                        // scH = 1024 / 2000 * 1500 = 768 and sc stays 1024, and x = (1024 - 768) /
                        // 2 = 128, so the 1024x768 image is cropped from the left at 128 pixels. A
                        // square input gives scH = 1024 and x = 0.
                        Utils.log("Landscape");
                        scH = (1024.0 / oldW) * oldH;
                        x = (int)((1024 - scH) / 2);
                    }

                    Utils.log("SCALE TO W " + sc + " H " + scH);

                    // The casts truncate, so a computed width of 767.9 becomes 767 pixels.
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, (int)sc, (int)scH, true);

                    // Square crop uses the smaller of the scaled sides
                    if (sc < scH)
                        scH = sc;

                    Utils.log("X " + x + " Y " + y);
                    // Cuts a square of side scH starting at (x, y); in the landscape example that
                    // is 768x768 from x 128 to 896 across the full height.
                    newBitmap = Bitmap.createBitmap(newBitmap, x, y, (int)scH, (int)scH);

                    // The original file is removed before the stream opens on the same name, so
                    // the rotated, cropped PNG replaces the photo and callers keep using
                    // CurrentTempFilename.
                    new File(DorsalorApplication.CurrentTempFilename).delete();
                    FileOutputStream outputStream = new FileOutputStream (DorsalorApplication.CurrentTempFilename);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    newBitmap.compress(Bitmap.CompressFormat.PNG, 100 , outputStream);
                    // The bitmap is recycled right after encoding to free its pixel memory; it
                    // must not be touched after this line.
                    newBitmap.recycle();
                    outputStream.close();

                    Utils.log("Saving to " + DorsalorApplication.CurrentTempFilename);

                    // An OK broadcast means the file at CurrentTempFilename now holds the
                    // processed square image.
                    message = new Intent("HANDLE_IMAGE_OK");
                }
                catch (Exception e) {
                    // Any failure along the way, including decoding, cropping or file I/O, lands
                    // here and the message is passed back under MSG.
                    Utils.log(e.getMessage());
                    message = new Intent("HANDLE_IMAGE_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }

                // Runs on both paths, because message is set by either the try or the catch block.
                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Starts either a forced download or a read of stored UV data near the last saved location;
     * both report DOWNLOAD_UV_DATA_OK or DOWNLOAD_UV_DATA_FAILED. Nothing here blocks, because
     * UvService drives the subscriber.
     */
    private void downloadUVData(Intent intent, boolean forceDownload) {
        // Both kinds of subscription are cancelled first, so a new request, forced or not, stops
        // any earlier one still in flight and only the latest request broadcasts its outcome.
        unsubscribe(m_UvDataSubscriber);
        unsubscribe(m_ForceUvDataSubscriber);

        // The forced path reacts only to completion and error; the values it receives in onNext
        // are dropped.
        if (forceDownload){
            m_ForceUvDataSubscriber = new Subscriber() {
                @Override
                public void onCompleted() {
                    sendBroadcast(new Intent("DOWNLOAD_UV_DATA_OK"));
                }

                @Override
                public void onError(Throwable e) {
                    sendBroadcast(new Intent("DOWNLOAD_UV_DATA_FAILED"));
                }

                @Override
                public void onNext(Object o) {

                }
            };
            m_UvService.forceDownloadUvData(m_ForceUvDataSubscriber);
        }
        else {
            // A fresh subscriber is needed on each call because an RxJava subscriber cannot be
            // reused after it has been unsubscribed.
            m_UvDataSubscriber = new UvDataSubscriber();
            Pair<Double, Double> location = m_UserService.getLastSavedLocation();
            // A saved location of exactly (0, 0) counts as no location; then the subscriber is
            // never attached and neither OK nor FAILED is broadcast for this request.
            if (location.first != 0 || location.second != 0)
                m_UvService.observeDbUvData(m_UvDataSubscriber, location, UvDayType.fiveDays);
        }
    }

    /**
     * Null-safe helper: fields start out null and may already be unsubscribed, and both cases are
     * skipped.
     */
    private void unsubscribe(Subscriber subscriber) {
        if (subscriber != null && !subscriber.isUnsubscribed()) {
            subscriber.unsubscribe();
        }
    }

    /**
     * Creates a new account when no token is stored, otherwise adds
     * DorsalorApplication.CurrentUser to the signed-in account. It reads CurrentAccount and
     * CurrentUser, which the caller must have filled. The local account copy and, for a new
     * account, the stored credentials are replaced, and CREATE_ACCOUNT_OK (with IS_NEW_ACCOUNT) or
     * CREATE_ACCOUNT_FAILED is broadcast.
     */
    private void createAccount(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Create account");

                WebAccess web = new WebAccess(getBaseContext());

                AccountData account = DorsalorApplication.CurrentAccount;
                UserData user = DorsalorApplication.CurrentUser;

                UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());

                // Both default to empty; an empty token is what selects the new-account path
                // below.
                String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");
                AccountRepository accountRepository = new AccountRepository(getBaseContext());

                boolean isNewAccount = false;

                Intent message;
                try {
                    // New-account path. The credentials are written to preferences only at its
                    // end, so if any call fails before that the token stays empty and the next
                    // attempt takes this path again.
                    if (token.equals("")) {
                        String macAdr = Utils.getMacAddress(getBaseContext());
                        String deviceModel = Build.BRAND + " " + Build.MODEL;
                        String osVersion = "Android " + android.os.Build.VERSION.RELEASE;
                        // The app id is a numeric string resource; parsing it inside the try means
                        // a bad value ends in the failure broadcast.
                        int appId = Integer.parseInt(getString(R.string.app_id));

                        isNewAccount = true;

                        // The notification token and the three consent flags come from preferences
                        // written elsewhere; missing values default to empty and false.
                        String fbToken = prefs.getString(GlobalConstants.PREF_KEY_NOTIFICATION_TOKEN, "");
                        boolean consentGa = prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_GA, false);
                        boolean consentFa = prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_FA, false);
                        boolean consentDs = prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_DS, false);

                        Utils.log("FCM device token: " + (fbToken == null || fbToken.isEmpty() ? "missing" : "present"));

                        // Tasks.await blocks until the analytics instance id is ready, and it may
                        // not be called on the main thread, which is one reason this work runs on
                        // its own thread.
                        Task<String> task = FirebaseAnalytics.getInstance(getBaseContext()).getAppInstanceId();
                        String instanceId = Tasks.await(task);
                        Utils.log("APP_INSTANCE_ID " + instanceId);
                        // Creates the account, then logs on with the same email and password to
                        // obtain the access token and shared secret that every later call here
                        // needs.
                        web.createAccount(account, user, macAdr, deviceModel, osVersion, instanceId, fbToken, appId);
                        LogonData info = web.logon(account.Email, account.Password, appId);
                        // Consent is sent right after logon, using the session just obtained,
                        // because no session existed before this point.
                        web.updateConsent(info.AccessToken, info.SharedSecret, consentGa, consentFa, consentDs);
                        account = web.getAccount(info.AccessToken, info.SharedSecret);
                        // Stored accounts are cleared before the new one is added, so the
                        // repository keeps a single account.
                        accountRepository.deleteAccounts();
                        accountRepository.addAccount(account);
                        // The first user of the returned account is treated as the account's own
                        // user; an empty user list throws here and reports failure.
                        UserData accountUser = account.Users.get(0);
                        // An empty Photo path means no picture was chosen, so nothing is uploaded.
                        if (!user.Photo.equals("")) {
                            try {
                                web.uploadProfileImage(info.AccessToken, info.SharedSecret, accountUser.UserUuid, user.Photo);
                            }
                            catch (Exception e) {
                                throw e;
                            }
                        }
                        // Waits two seconds and then reads the account again, replacing the stored
                        // copy with the one read after the optional photo upload.
                        Thread.sleep(2000);
                        account = web.getAccount(info.AccessToken, info.SharedSecret);
                        accountRepository.deleteAccounts();
                        accountRepository.addAccount(account);

                        // Marks the device as signed in: the token, secret, email and the owner's
                        // uuid and name are stored, and the owner also becomes the selected user.
                        prefs.putString(GlobalConstants.PREF_KEY_TOKEN, info.AccessToken);
                        prefs.putString(GlobalConstants.PREF_KEY_SHARED_SECRET, info.SharedSecret);
                        prefs.putString(GlobalConstants.PREF_KEY_EMAIL, account.Email);
                        prefs.putString(GlobalConstants.PREF_KEY_ACCOUNT_USER_UUID, accountUser.UserUuid);
                        prefs.putString(GlobalConstants.PREF_KEY_CURRENT_USER_NAME, accountUser.Name);
                        prefs.putString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, accountUser.UserUuid);
                    }
                    else {
                        // Existing-account path. The account's alert settings from CurrentAccount
                        // are pushed first, then the new user is added and the server returns its
                        // uuid.
                        web.updateAccountSettings(token, sharedSecret,
                                DorsalorApplication.CurrentAccount.SunscreenAlert,
                                DorsalorApplication.CurrentAccount.ProtectionAlert,
                                DorsalorApplication.CurrentAccount.DailyReminder);

                        String userUuid = web.addUserToAccount(token, sharedSecret, DorsalorApplication.CurrentUser);
                        // Sets a per-user flag whose key joins the prefix, the new uuid and
                        // Utils.getPreviousDate(), so the user added today starts with that flag
                        // set to true.
                        prefs.putBoolean("DID_ANWSER_" + userUuid + "_" + Utils.getPreviousDate(), true);

                        if (!DorsalorApplication.CurrentUser.Photo.equals("")) {
                            try {
                                web.uploadProfileImage(token, sharedSecret, userUuid, DorsalorApplication.CurrentUser.Photo);
                            }
                            catch (Exception e) {
                                throw e;
                            }
                        }
                        // Same wait and re-read as the new-account path, so the local copy
                        // includes the added user.
                        Thread.sleep(2000);
                        account = web.getAccount(token, sharedSecret);
                        accountRepository.deleteAccounts();
                        accountRepository.addAccount(account);
                    }

                    message = new Intent("CREATE_ACCOUNT_OK");
                    // Tells the receiver whether a new account was created or only a user was
                    // added.
                    message.putExtra("IS_NEW_ACCOUNT", isNewAccount);
                }
                catch (Exception e) {
                    // Logs the full exception string, while MSG carries only its message, which
                    // may be null.
                    Utils.log(e.toString());
                    message = new Intent("CREATE_ACCOUNT_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }

                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Succeeds only when the email in DorsalorApplication.CurrentAccount is not yet registered for
     * this app, and broadcasts CHECK_ACCOUNT_OK or CHECK_ACCOUNT_FAILED.
     */
    private void checkAccount(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Check account");

                WebAccess web = new WebAccess(getBaseContext());
                Intent message = null;
                try {
                    int appId = Integer.parseInt(getString(R.string.app_id));
                    // An existing account is turned into a thrown exception carrying the localized
                    // warning text, so the catch block forwards that text to the caller as MSG.
                    boolean exists = web.accountExists(DorsalorApplication.CurrentAccount.Email, appId);
                    if (exists)
                        throw new Exception(getString(R.string.text_create_account_warning));

                    message = new Intent("CHECK_ACCOUNT_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("CHECK_ACCOUNT_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }

                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Posts DorsalorApplication.CurrentFeedbackText for the signed-in account and broadcasts
     * SEND_FEEDBACK_OK or SEND_FEEDBACK_FAILED.
     */
    private void sendFeedback(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Send feedback");

                WebAccess web = new WebAccess(getBaseContext());
                Intent message = null;
                try {
                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    // Without a signed-in account both values are empty strings and are passed to
                    // the server as they are.
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");

                    web.sendFeedback(token, sharedSecret, DorsalorApplication.CurrentFeedbackText);
                    message = new Intent("SEND_FEEDBACK_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("SEND_FEEDBACK_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }

                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Pushes the whole in-memory DorsalorApplication.CurrentAccount, first its alert settings and
     * then each of its users, and on success stores that object as the only local account. If one
     * call fails part way, earlier updates have already reached the server while the local
     * repository stays unchanged.
     */
    private void updateAccountWithUsers() {
        new Thread() {
            @Override
            public void run() {
                WebAccess web = new WebAccess(getBaseContext());
                AccountRepository accountRepository = new AccountRepository(getBaseContext());

                Intent message = null;
                try {
                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");

                    web.updateAccountSettings(token, sharedSecret,
                            DorsalorApplication.CurrentAccount.SunscreenAlert,
                            DorsalorApplication.CurrentAccount.ProtectionAlert,
                            DorsalorApplication.CurrentAccount.DailyReminder);

                    // Users are sent one at a time in list order; the loop stops at the first
                    // failing call and the catch block reports it.
                    for (int i = 0; i < DorsalorApplication.CurrentAccount.Users.size(); i++)
                    {
                        web.updateUser(token, sharedSecret, DorsalorApplication.CurrentAccount.Users.get(i));
                    }

                    // The local copy is replaced only after every server call has succeeded.
                    accountRepository.deleteAccounts();
                    accountRepository.addAccount(DorsalorApplication.CurrentAccount);
                    message = new Intent("UPDATE_ACCOUNT_WITH_USERS_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("UPDATE_ACCOUNT_WITH_USERS_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }

                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Switches the signed-in account's login to the email and password in CurrentAccount, as type
     * 0 or, when the Intent has a FROM_FACEBOOK extra, type 1, then signs in again with them. It
     * broadcasts UPDATE_ACCOUNT_LOGIN_OK or UPDATE_ACCOUNT_LOGIN_FAILED.
     */
    private void updateAccountLogIn(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Update account login");

                WebAccess web = new WebAccess(getBaseContext());
                Intent message = null;
                try {
                    // Only the presence of the extra matters; its value is never read.
                    boolean fromFacebook = intent.hasExtra("FROM_FACEBOOK");

                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");
                    String email = DorsalorApplication.CurrentAccount.Email;
                    String password = DorsalorApplication.CurrentAccount.Password;

                    // Type 1 is the same value createAccountWithFacebook stores as AccountType,
                    // where the Facebook id serves as the password.
                    int type = 0;

                    if (fromFacebook) type = 1;

                    Utils.log("Update account type " + type);

                    web.updateAccountLogIn(token, sharedSecret, email, password, type);
                    AccountData account = web.getAccount(token, sharedSecret);

                    // For a Facebook switch, the owner's picture is uploaded from CurrentUser only
                    // when the server copy has none, so an existing picture is never replaced.
                    if (fromFacebook){
                        UserData user = account.Users.get(0);

                        if (user.Photo.equals("") && !DorsalorApplication.CurrentUser.Photo.equals("")){
                            web.uploadProfileImage(token, sharedSecret, user.UserUuid, DorsalorApplication.CurrentUser.Photo);
                        }
                    }

                    // Signing in again with the new credentials refreshes the token, secret and
                    // local account through the shared helper below.
                    signIn(email, password);

                    message = new Intent("UPDATE_ACCOUNT_LOGIN_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("UPDATE_ACCOUNT_LOGIN_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }

                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Handles SIGN_IN with the EMAIL and PASSWORD extras: performs the sign-in, schedules the UV
     * download, daily and dose alarms, and turns the tutorial off, then broadcasts SIGN_IN_OK or
     * SIGN_IN_FAILED.
     */
    private void signIn(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Sign in");
                // Missing extras arrive as null and are passed on to the server as they are.
                String email = intent.getStringExtra("EMAIL");
                String password = intent.getStringExtra("PASSWORD");

                Intent message = null;
                try {
                    signIn(email, password);

                    // Alarms are scheduled only after sign-in has succeeded, since a failure above
                    // jumps straight to the catch block.
                    DorsalorAlarms.setupDownloadUVAlarm(getBaseContext());
                    DorsalorAlarms.setupDailyAlarm(getBaseContext());
                    DorsalorAlarms.setupDoseAlarm(getBaseContext());

                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    prefs.putBoolean(GlobalConstants.PREF_KEY_SHOW_TUTORIAL, false);

                    message = new Intent("SIGN_IN_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("SIGN_IN_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }

                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Shared sign-in used by signIn, updateAccountLogIn and signInWithFacebook. It logs on, wipes
     * cached bitmaps and the app's files, registers this device, replaces the local account and
     * stores the new session in preferences. It blocks on network and Tasks.await, so it must run
     * off the main thread, and any failure is thrown to the caller.
     */
    private void signIn(String email, String password) throws Exception {
        WebAccess web = new WebAccess(getBaseContext());
        // Logon comes first, so a rejected password throws before any cached data is deleted.
        LogonData info = web.logon(email, password, Integer.parseInt(getString(R.string.app_id)));

        // Cached images belonging to the previous account are dropped from memory and, below, from
        // storage.
        DorsalorApplication.clearAllBitmaps();

        // listFiles returns null when the directory does not exist, which the null check skips.
        // Only direct children are deleted, and File.delete leaves any subdirectory that still has
        // contents.
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dorsalor_directory));
        File[] files = dir.listFiles();

        if (files != null)
            for (int i = 0; i < files.length; i++) {
                Utils.log("Deleting " + files[i].getName());
                files[i].delete();
            }

        UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
        // The notification token, analytics instance id, MAC address, model and OS version are
        // reported for the new session, so server notifications reach this device.
        String fbToken = prefs.getString(GlobalConstants.PREF_KEY_NOTIFICATION_TOKEN, "");
        String osVersion = "Android " + android.os.Build.VERSION.RELEASE;
        String macAdr = Utils.getMacAddress(getBaseContext());
        String deviceModel = Build.BRAND + " " + Build.MODEL;

        Task<String> task = FirebaseAnalytics.getInstance(getBaseContext()).getAppInstanceId();
        String instanceId = Tasks.await(task);
        Utils.log("APP_INSTANCE_ID " + instanceId);
        web.updateAccountDeviceNotificationToken(info.AccessToken, info.SharedSecret, instanceId, fbToken, macAdr, deviceModel, osVersion);

        // The account is read after the device update and replaces any stored account, keeping one
        // local account.
        AccountData account = web.getAccount(info.AccessToken, info.SharedSecret);
        AccountRepository accountRepository = new AccountRepository(getBaseContext());
        accountRepository.deleteAccounts();
        accountRepository.addAccount(account);

        // As in createAccount, the first user is taken as the owner and becomes both the account
        // user and the selected user.
        UserData user = account.Users.get(0);
        prefs.putString(GlobalConstants.PREF_KEY_TOKEN, info.AccessToken);
        prefs.putString(GlobalConstants.PREF_KEY_SHARED_SECRET, info.SharedSecret);
        prefs.putString(GlobalConstants.PREF_KEY_EMAIL, email);
        prefs.putString(GlobalConstants.PREF_KEY_ACCOUNT_USER_UUID, user.UserUuid);
        prefs.putString(GlobalConstants.PREF_KEY_CURRENT_USER_NAME, user.Name);
        prefs.putString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, user.UserUuid);
    }

    /**
     * Asks the server to handle a forgotten password for the EMAIL extra and broadcasts
     * FORGOT_PASSWORD_OK or FORGOT_PASSWORD_FAILED.
     */
    private void forgotPassword(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Forgot password");

                WebAccess web = new WebAccess(getBaseContext());
                // Unlike the other handlers, the app id is parsed before the try block.
                int appId = Integer.parseInt(getString(R.string.app_id));

                Intent message = null;
                try {
                    String email = intent.getStringExtra("EMAIL");
                    web.forgotPassword(email, appId);
                    message = new Intent("FORGOT_PASSWORD_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("FORGOT_PASSWORD_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }
                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Removes the user named by the USER_UUID extra from the server, then from the local
     * repository and preferences, and broadcasts DELETE_USER_OK or DELETE_USER_FAILED.
     */
    private void deleteUser(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Delete user");

                WebAccess web = new WebAccess(getBaseContext());
                Intent message = null;
                try {
                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");
                    String userUuid = intent.getStringExtra("USER_UUID");

                    // The server delete runs first; if it throws, the local data is left as it
                    // was.
                    web.deleteUser(token, sharedSecret, userUuid);
                    AccountRepository accountRepository = new AccountRepository(getBaseContext());
                    accountRepository.deleteUser(userUuid);
                    // Drops the stored preferences tied to this uuid, including per-user flags
                    // such as the one written in createAccount.
                    prefs.removeLike(userUuid);

                    message = new Intent("DELETE_USER_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("DELETE_USER_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }
                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Sends the three consent flags now held in preferences for the signed-in account and
     * broadcasts UPDATE_CONSENT_OK or UPDATE_CONSENT_FAILED. Callers save the flags before
     * starting this request, because nothing is read from the Intent.
     */
    private void updateConsent(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Update consent");

                WebAccess web = new WebAccess(getBaseContext());

                Intent message = null;
                try {
                    boolean consentGa;
                    boolean consentFa;
                    boolean consentDs;

                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");
                    // Flags that were never saved default to false.
                    consentGa = prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_GA, false);
                    consentFa = prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_FA, false);
                    consentDs = prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_DS, false);

                    web.updateConsent(token, sharedSecret, consentGa, consentFa, consentDs);

                    message = new Intent("UPDATE_CONSENT_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("UPDATE_CONSENT_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }
                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Asks the server for the account's data and broadcasts GET_MY_DATA_OK or GET_MY_DATA_FAILED;
     * the call's result is not returned or stored here.
     */
    private void getMyData(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Get my data");

                WebAccess web = new WebAccess(getBaseContext());

                Intent message = null;
                try {
                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");

                    web.getMyData(token, sharedSecret);

                    message = new Intent("GET_MY_DATA_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("GET_MY_DATA_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }
                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Deletes the account on the server, then every local account and every user preference, and
     * broadcasts the outcome.
     */
    private void deleteAccount(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Delete account");

                WebAccess web = new WebAccess(getBaseContext());
                Intent message = null;
                try {
                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");
                    // The CURRENT_USER_UUID extra is sent along with the session to identify the
                    // user making the request.
                    String currentUserUuid = intent.getStringExtra("CURRENT_USER_UUID");

                    web.deleteAccount(token, sharedSecret, currentUserUuid);
                    AccountRepository accountRepository = new AccountRepository(getBaseContext());
                    // Local data is cleared only after the server call succeeds, so a failed
                    // request leaves the device signed in.
                    accountRepository.deleteAccounts();
                    prefs.removeAllUserPreferences();

                    message = new Intent("DELETE_ACCOUNT_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("DELETE_USER_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }
                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Saves DorsalorApplication.CurrentUser, uploads its photo when NewPhoto is set, resends the
     * account SPF from the local repository, then replaces the local account with a fresh copy. It
     * broadcasts UPDATE_USER_OK or UPDATE_USER_FAILED.
     */
    private void updateUser(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Update user");

                WebAccess web = new WebAccess(getBaseContext());
                Intent message = null;
                try {
                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");

                    web.updateUser(token, sharedSecret, DorsalorApplication.CurrentUser);

                    // Only a photo flagged as new is uploaded, so an unchanged picture is not sent
                    // again.
                    if (DorsalorApplication.CurrentUser.NewPhoto)
                        web.uploadProfileImage(token, sharedSecret, DorsalorApplication.CurrentUser.UserUuid, DorsalorApplication.CurrentUser.Photo);

                    AccountRepository accountRepository = new AccountRepository(getBaseContext());

                    // The SPF value is read from the stored account, so a caller must save it
                    // locally before starting this request for the new value to reach the server.
                    AccountData accountSpf = accountRepository.getAccount();
                    web.updateAccountSPF(token, sharedSecret, accountSpf.SPF);

                    // Re-reading the account after all updates keeps the local copy equal to the
                    // server state.
                    AccountData updatedAccount = web.getAccount(token, sharedSecret);
                    accountRepository.deleteAccounts();
                    accountRepository.addAccount(updatedAccount);

                    message = new Intent("UPDATE_USER_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("UPDATE_USER_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }
                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Saves the three alert switches from the SUN, PROTECTION and REMINDER extras on the server
     * and locally, reschedules the daily alarm, and broadcasts SAVE_ACCOUNT_SETTINGS_OK or
     * SAVE_ACCOUNT_SETTINGS_FAILED.
     */
    private void saveAccountSettings(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("Save account settings");

                WebAccess web = new WebAccess(getBaseContext());
                Intent message = null;
                try {
                    UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                    String token = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String sharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");
                    // The stored email selects which local account row receives the new settings.
                    String email = prefs.getString(GlobalConstants.PREF_KEY_EMAIL, "");
                    // A missing extra turns that alert off, because each defaults to false.
                    boolean sunAlert = intent.getBooleanExtra("SUN", false);
                    boolean protectionAlert = intent.getBooleanExtra("PROTECTION", false);
                    boolean dailyReminder = intent.getBooleanExtra("REMINDER", false);

                    web.updateAccountSettings(token, sharedSecret, sunAlert, protectionAlert, dailyReminder);
                    AccountRepository accountRepository = new AccountRepository(getBaseContext());
                    accountRepository.updateAccountSettings(email, sunAlert, protectionAlert, dailyReminder);
                    // Rescheduled after the settings are saved, so the daily alarm follows the new
                    // reminder switch.
                    DorsalorAlarms.setupDailyAlarm(getBaseContext());

                    message = new Intent("SAVE_ACCOUNT_SETTINGS_OK");
                }
                catch (Exception e) {
                    Utils.log(e.getMessage());
                    message = new Intent("SAVE_ACCOUNT_SETTINGS_FAILED");
                    message.putExtra("MSG", e.getMessage());
                }
                sendBroadcast(message);
            }
        }.start();
    }

    /**
     * Prepares a new Facebook-backed account without creating it: it reads the profile through the
     * Graph API, refuses an email already registered, and fills DorsalorApplication.CurrentAccount
     * and CurrentUser, saving any profile picture to a file. It broadcasts
     * CREATE_ACCOUNT_WITH_FACEBOOK_OK or CREATE_ACCOUNT_WITH_FACEBOOK_FAILED, and a later
     * CREATE_ACCOUNT request can then create the account from these fields.
     */
    private void createAccountWithFacebook(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("createAccountWithFacebook");

                // A missing Facebook session fails at once, without any network call.
                if (DorsalorApplication.FacebookAccessToken == null) {
                    Intent message = new Intent("CREATE_ACCOUNT_WITH_FACEBOOK_FAILED");
                    message.putExtra("MSG", "No valid facebook token");
                    sendBroadcast(message);
                } else {
                    // executeAndWait at the end of this block runs the request synchronously on
                    // this worker thread, and the callback handles the response.
                    GraphRequest request = GraphRequest.newMeRequest(
                            DorsalorApplication.FacebookAccessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    WebAccess web = new WebAccess(getBaseContext());
                                    Intent message = null;
                                    try {
                                        // JSONObject.getString throws when a field is absent, so a
                                        // profile without an email fails here, before any account
                                        // check.
                                        String email = object.getString("email");
                                        String facebookId = object.getString("id");
                                        int appId = Integer.parseInt(getString(R.string.app_id));

                                        if (email == null)
                                            throw new Exception("Failed to get email from Facebook");

                                        if (email != null && email.equals(""))
                                            throw new Exception("Failed to get email from Facebook");

                                        // Creating an account for an email that is already
                                        // registered is refused, so the caller can offer sign-in
                                        // instead.
                                        if (web.accountExists(email, appId))
                                            throw new Exception("Email account exists");

                                        // The Facebook id becomes the password and AccountType is
                                        // set to 1, matching signInWithFacebook, which logs in
                                        // with the same id.
                                        DorsalorApplication.CurrentAccount = new AccountData();
                                        DorsalorApplication.CurrentAccount.Email = email;
                                        DorsalorApplication.CurrentAccount.Password = facebookId;
                                        DorsalorApplication.CurrentAccount.AccountType = 1;

                                        // Year stays 0 when the birthday is missing or cannot be
                                        // parsed, because the inner catch ignores the error.
                                        // Otherwise the birthday is split on slashes and its third
                                        // part is parsed as the year.
                                        int year = 0;

                                        try {
                                            String bddayDate = object.getString("birthday");
                                            String[] parts = bddayDate.split("/");
                                            year = Integer.parseInt(parts[2]);
                                        }
                                        catch (Exception e) {

                                        }

                                        // An absent name leaves an empty string rather than
                                        // failing the whole request.
                                        String name = "";
                                        if (object.has("name"))
                                            name = object.getString("name");

                                        DorsalorApplication.CurrentUser = new UserData();
                                        DorsalorApplication.CurrentUser.Name = name;
                                        DorsalorApplication.CurrentUser.YearOfBirth = year;
                                        // Age is simply the current calendar year minus the birth
                                        // year; with no year known, Age keeps its default.
                                        if (year != 0)
                                            DorsalorApplication.CurrentUser.Age = (Calendar.getInstance().get(Calendar.YEAR) - year);
                                        DorsalorApplication.CurrentUser.Gender = 0;

                                        // A missing picture object throws and fails the request,
                                        // as getJSONObject requires both levels to exist.
                                        JSONObject data = object.getJSONObject("picture").getJSONObject("data");
                                        boolean isSilhouette = data.getBoolean("is_silhouette");
                                        data.getString("url");

                                        // A silhouette is the default placeholder image, so it is
                                        // stored as an empty Photo, which createAccount treats as
                                        // no picture.
                                        if (isSilhouette)
                                            DorsalorApplication.CurrentUser.Photo = "";
                                        else {

                                            // Requests the large version of the profile picture
                                            // for the Facebook id, passing the current access
                                            // token as a query parameter.
                                            String urlToPicture = "https://graph.facebook.com/" + DorsalorApplication.CurrentAccount.Password + "/picture?access_token=" + DorsalorApplication.FacebookAccessToken.getToken() + "&type=large";

                                            byte[] image = web.downloadData(urlToPicture, true);

                                            // Saved as current_user.png in the app directory, and
                                            // any older file of that name is removed first.
                                            File imageFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dorsalor_directory) + "/", "current_user.png");

                                            if (imageFile.exists()) {
                                                imageFile.delete();
                                            }

                                            // The finally block closes the stream even if the
                                            // write fails; the error then still reaches the outer
                                            // catch.
                                            FileOutputStream outputStream = new FileOutputStream(imageFile);
                                            try {
                                                outputStream.write(image, 0, image.length);
                                                outputStream.flush();
                                            }
                                            finally {
                                                outputStream.close();
                                            }

                                            // The absolute path is kept so createAccount can later
                                            // upload this file as the profile image.
                                            DorsalorApplication.CurrentUser.Photo = imageFile.getAbsolutePath();
                                        }

                                        message = new Intent("CREATE_ACCOUNT_WITH_FACEBOOK_OK");
                                    } catch (Exception e) {
                                        // Any failure also logs the user out of Facebook so a
                                        // retry starts with a new login; an error from the logout
                                        // itself is only printed.
                                        try {
                                            LoginManager.getInstance().logOut();
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        Utils.log(e.getMessage());
                                        message = new Intent("CREATE_ACCOUNT_WITH_FACEBOOK_FAILED");
                                        message.putExtra("MSG", e.getMessage());
                                    }

                                    sendBroadcast(message);
                                }
                            });
                    // Asks Graph only for the listed fields; birthday and email are present only
                    // when the login granted those permissions.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,birthday,gender,email,picture");
                    request.setParameters(parameters);
                    request.executeAndWait();
                }
            }
        }.start();
    }

    /**
     * Signs in with a Facebook profile: reads the email and id through the Graph API and, when an
     * account exists for that email, signs in with the id as password. It then turns the tutorial
     * off and broadcasts SIGN_IN_WITH_FACEBOOK_OK or SIGN_IN_WITH_FACEBOOK_FAILED.
     */
    private void signInWithFacebook(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("signInWithFacebook");

                if (DorsalorApplication.FacebookAccessToken == null) {
                    Intent message = new Intent("SIGN_IN_WITH_FACEBOOK_FAILED");
                    message.putExtra("MSG", "No valid facebook token");
                    sendBroadcast(message);
                } else {
                    GraphRequest request = GraphRequest.newMeRequest(
                            DorsalorApplication.FacebookAccessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    WebAccess web = new WebAccess(getBaseContext());
                                    Intent message = null;
                                    try {
                                        String email = object.getString("email");
                                        String facebookId = object.getString("id");
                                        int appId = Integer.parseInt(getString(R.string.app_id));
                                        // An unknown email is turned into an exception, so the
                                        // caller receives the failure broadcast with MSG instead
                                        // of a login attempt.
                                        boolean exists = web.accountExists(email, appId);

                                        Utils.log("EXISTS " + exists);

                                        if (exists)
                                            signIn(email, facebookId);
                                        else
                                            throw new Exception("Email does not exists");

                                        // Unlike signIn(Intent), this path does not set up the UV,
                                        // daily or dose alarms here.
                                        UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                                        prefs.putBoolean(GlobalConstants.PREF_KEY_SHOW_TUTORIAL, false);

                                        message = new Intent("SIGN_IN_WITH_FACEBOOK_OK");
                                    } catch (Exception e) {
                                        // As in account creation, a failed attempt ends the
                                        // Facebook session as well.
                                        try {
                                            LoginManager.getInstance().logOut();
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        Utils.log(e.getMessage());
                                        message = new Intent("SIGN_IN_WITH_FACEBOOK_FAILED");
                                        message.putExtra("MSG", e.getMessage());
                                    }

                                    sendBroadcast(message);
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,birthday,gender,email,picture");
                    request.setParameters(parameters);
                    request.executeAndWait();
                }
            }
        }.start();
    }

    /**
     * Reports this device's notification details to the server for the stored session, first
     * fetching and saving the shared secret when none is stored. No broadcast follows, and
     * failures are only logged.
     */
    private void register(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("register");

                UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());

                try {
                    WebAccess web = new WebAccess(getBaseContext());
                    String dorsalorAccessToken = prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "") ;
                    String dorsalorSharedSecret = prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "") ;

                    // A missing secret is obtained from the access token alone and saved, so later
                    // requests find it in preferences.
                    if (dorsalorSharedSecret.equals("")) {
                        dorsalorSharedSecret = web.getSharedSecret(dorsalorAccessToken);
                        prefs.putString(GlobalConstants.PREF_KEY_SHARED_SECRET, dorsalorSharedSecret);
                    }

                    // Blocking on the analytics instance id is allowed only because this runs on a
                    // worker thread.
                    Task<String> task = FirebaseAnalytics.getInstance(getBaseContext()).getAppInstanceId();
                    String instanceId = Tasks.await(task);
                    Utils.log("APP_INSTANCE_ID " + instanceId);
                    String fbToken = prefs.getString(GlobalConstants.PREF_KEY_NOTIFICATION_TOKEN, "");
                    Utils.log("GOT TOKEN " + (fbToken == null || fbToken.isEmpty() ? "missing" : "present"));
                    String osVersion = "Android " + android.os.Build.VERSION.RELEASE;
                    // Sends the same device details as the sign-in helper, so the server keeps
                    // this device's notification target current.
                    web.updateAccountDeviceNotificationToken(dorsalorAccessToken, dorsalorSharedSecret, instanceId, fbToken, Utils.getMacAddress(getBaseContext()), Build.BRAND + " " + Build.MODEL, osVersion);
                }
                catch (Exception e) {
                    Utils.log("Failed to tell about token " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Runs the daily alarm work on a worker thread; results are handled inside DorsalorAlarms.
     */
    private void daily(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("daily");
                DorsalorAlarms.daily(getBaseContext());
            }
        }.start();
    }

    /**
     * Passes the TEXT extra and the NOTIFICATION_ID extra, read as faceState with a default of -1,
     * to DorsalorAlarms.
     */
    private void coinClassicAlert(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("coinClassicAlert");
                String text = intent.getStringExtra("TEXT");
                int faceState = intent.getIntExtra("NOTIFICATION_ID", -1);
                DorsalorAlarms.coinClassicAlert(getBaseContext(), text, faceState);
            }
        }.start();
    }

    /**
     * Forwards the IS_SHADOW, IS_LAST and IS_NOW flags, each false by default, with the
     * notification id; the id falls back to the same default as in sunscreenAlert.
     */
    private void protectionAlert(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("protectionAlert");
                boolean isShadow = intent.getBooleanExtra("IS_SHADOW", false);
                boolean isLast = intent.getBooleanExtra("IS_LAST", false);
                boolean isNow = intent.getBooleanExtra("IS_NOW", false);
                int id = intent.getIntExtra("NOTIFICATION_ID", 98989898);
                DorsalorAlarms.protectionAlert(getBaseContext(), isShadow, isLast, id, isNow);
            }
        }.start();
    }

    /**
     * Forwards the IS_FIRST flag, the notification id and the PROTECTIONS list, which is null when
     * the extra is missing.
     */
    private void sunscreenAlert(Intent intent) {
        new Thread() {
            @Override
            public void run() {
                Utils.log("sunscreenAlert");
                int id = intent.getIntExtra("NOTIFICATION_ID", 98989898);
                boolean isFirst = intent.getBooleanExtra("IS_FIRST", false);
                ArrayList<Integer> programs = intent.getIntegerArrayListExtra("PROTECTIONS");
                DorsalorAlarms.sunscreenAlert(getBaseContext(), isFirst, id, programs);
            }
        }.start();
    }

    /**
     * Fetches the application-wide dose grabber on the calling thread, then runs grabDoses on a
     * new thread.
     */
    private void doseAlarm(Intent intent) {
        Utils.log("doseAlarm");
        // The field is replaced on every dose alarm, and the thread below reads the field rather
        // than a local copy.
        m_Grabber = DorsalorApplication.getDoseGrabber(getBaseContext());
        new Thread() {
            @Override
            public void run() {
                m_Grabber.grabDoses();
            }
        }.start();
    }

    /**
     * Runs StartUpService.startApp with the app's configuration resources on a new thread and
     * delivers the result on the main thread. Its subscriber only logs, so no broadcast follows.
     */
    private void updateSettings(Intent intent) {
        // A still-running earlier request is cancelled so only the latest one delivers its result.
        unsubscribe(m_UpdateSettingsSubscriber);

        m_UpdateSettingsSubscriber = new Subscriber() {
            @Override
            public void onCompleted() {
                Utils.log("BACKGROUND COMPLETE");
            }

            @Override
            public void onError(Throwable e) {
                Utils.log("BACKGROUND ERROR " + e.getMessage());
            }

            @Override
            public void onNext(Object o) {
                Utils.log("BACKGROUND NEXT");
            }
        };

        // Work inside call runs on the newThread scheduler and the subscriber's callbacks run on
        // the main thread, as set by the subscribeOn and observeOn calls chained after it.
        Observable.create(new Observable.OnSubscribe<AppUpdateResult>() {
            @Override
            public void call(Subscriber<? super AppUpdateResult> subscriber) {
                try {
                    int appId = Integer.parseInt(getString(R.string.app_id));
                    String valueOne = getString(R.string.dorsalor_user_service_key);
                    String valueTwo = getString(R.string.white_label_uuid);
                    String valueThree = getString(R.string.program_id);
                    // Drops the first three characters of the colour resource string and adds a
                    // leading #; for a value of the form #AARRGGBB such as #FF1A2B3C this gives
                    // #1A2B3C, removing the alpha part.
                    String valueFour = "#" + getString(R.string.colorDorsalor).substring(3, getString(R.string.colorDorsalor).length());
                    String valueFive = getString(R.string.font_location);
                    boolean isConfigured = m_StartUpService.startApp(appId, valueOne, valueTwo, valueThree, valueFour, valueFive);
                    // The result emits whether the app is configured, followed by completion; any
                    // exception from parsing or startApp goes to onError instead.
                    subscriber.onNext(new AppUpdateResult(isConfigured));
                    subscriber.onCompleted();
                }
                catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(m_ThreadProvider.newThread()).observeOn(m_ThreadProvider.mainThread()).subscribe(m_UpdateSettingsSubscriber);
    }

    /**
     * Subscriber for the stored UV data read; it overrides only completion and error, so the UV
     * items themselves are never broadcast, only the outcome.
     */
    private class UvDataSubscriber extends DefaultSubscriber<ArrayList<UVDataInfo>>{
        @Override
        public void onCompleted() {
            sendBroadcast(new Intent("DOWNLOAD_UV_DATA_OK"));
        }

        @Override
        public void onError(Throwable e) {
            sendBroadcast(new Intent("DOWNLOAD_UV_DATA_FAILED"));
        }
    }
}
