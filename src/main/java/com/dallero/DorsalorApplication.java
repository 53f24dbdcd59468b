/*
 * Holds app-wide shared state and sets up the process once on start: consent-gated crash and
 * analytics reporting, the broadcast receiver, storage folders, coin services and a single
 * location lookup. Most members are static, so activities and services share one set of user,
 * account, bitmap-cache and service-list values for the life of the process. connect and
 * connectInfo attach an ICoinCallback to each coin service and turn every device event into a
 * broadcast tagged with the coin's user UUID, so screens listen for intents rather than holding
 * the service. logEvent and logScreen depend on onCreate having set the analytics instance first.
 */
package com.dallero;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorsalor.suncoach.R;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.Coin;
import com.dallero.data.entity.coin.CoinReadingUVI;
import com.dallero.data.entity.fitzpatrick.FitzpatrickData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.CoinReadingUVIRepository;
import com.dallero.data.repository.CoinRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.domain.services.common.ApplicationObserver;
import com.dallero.domain.services.common.DorsalorReceiver;
import com.dallero.domain.services.dosegrabber.DoseGrabberService;
import com.dallero.domain.services.sunsensepro.ICoinCallback;
import com.dallero.domain.services.sunsensepro.SunSenseProService;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class DorsalorApplication extends Application implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created lazily by getDoseGrabber; stays null until that is first called.
     */
    public static DoseGrabberService m_DoseGrabber;
    public static FitzpatrickData CurrentFitzpatrickData = new FitzpatrickData();
    public static String OpenedBy = "";
    public static int SwipeDirection = 0;

    /**
     * Lock names are shared as plain strings; LockDB is the one this class hands to
     * CoinReadingUVIRepository.
     */
    public static String LockSchedule = "LockSchedule";
    public static String LockDB = "LockDB";
    public static String LockUVData = "LockUVData";
    public static String LockCalculation = "LockCalculation";
    public static String LockReadings = "LockReadings";
    public static String LockBLECommand = "LockBLECommand";
    public static String LockUpdate = "LockUpdate";
    /**
     * Cache of circle-cropped bitmaps keyed as filename + "_" + sampleSize, so one file decoded at
     * one sample size is stored once; Hashtable makes each single get or put synchronized.
     */
    private static Map<String, Bitmap> m_Bitmaps = new Hashtable<>();
    public static ArrayList<String> BluetoothMessages = new ArrayList<>();

    public static boolean ShowDemoReadings = false;

    public static UserData CurrentUser;
    public static AccountData CurrentAccount;
    /**
     * One entry per coin service; removeServiceForUser and getServiceForUser find entries by the
     * coin's user UUID.
     */
    public static ArrayList<SunSenseProService> SunSenseProServices = new ArrayList<>();
    public static String LastSearch = "";
    public static String CurrentFilename = "";
    public static String CurrentTempFilename = "";
    public static String CurrentFeedbackText = "";

    public static AccessToken FacebookAccessToken = null;

    /**
     * Drops the cache entries only; the bitmaps themselves are not recycled here.
     */
    public static void clearAllBitmaps() {
        m_Bitmaps.clear();
    }

    /**
     * Stops, disconnects and removes the first service whose coin belongs to userUuid; when none
     * matches it only logs. Each service's coin UUID must be non-null, since equals is called on
     * it.
     */
    public static void removeServiceForUser(String userUuid) {
        boolean found = false;
        int index = 0;
        // The index is tracked by hand so the matched entry can be removed after the loop, not
        // during iteration.
        for (SunSenseProService sunSenseProService : SunSenseProServices) {
            if (sunSenseProService.getCoin().getUserUuid().equals(userUuid)) {
                found = true;
                break;
            }
            index++;
        }

        if (found) {
            Utils.log("Remove service for user");

            // stop and disconnect run before removal, while the list still holds the service.
            SunSenseProServices.get(index).stop();
            SunSenseProServices.get(index).disconnect();
            SunSenseProServices.remove(index);
        } else {
            Utils.log("Service was not found - can't remove");
        }
    }

    /**
     * Linear search that returns the first service whose coin has this user UUID, or null when
     * none matches or the list is empty.
     */
    public static SunSenseProService getServiceForUser(String userUuid) {
        SunSenseProService sunSenseProService = null;
        for (SunSenseProService service : SunSenseProServices) {
            if (service.getCoin().getUserUuid().equals(userUuid)) {
                sunSenseProService = service;
                break;
            }
        }

        return sunSenseProService;
    }

    /**
     * Rebuilds the cache key the same way getBitmapFromFile does, so the sampling rule here must
     * stay identical or the entry will not be found.
     */
    public static void removeBitmap(String filename, int margin) {

        Utils.log("remove bitmap " + filename + "_" + margin);

        int sampleSize;

        // get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, only width and height are read and no pixels are allocated.
        BitmapFactory.decodeFile(filename, bmOptions);
        int photoW = bmOptions.outWidth;

        sampleSize = 1;
        // Files wider than 400 px are decoded at half size; a 401 px wide image gets sampleSize 2,
        // a 400 px one gets 1.
        if (photoW > 400) {
            sampleSize = 2;
        }

        if (m_Bitmaps.containsKey(filename + "_" + sampleSize)) {
            Utils.log("REMOVED!");
            m_Bitmaps.remove(filename + "_" + sampleSize);
        }
    }

    /**
     * Returns the image as a square, circle-masked bitmap, reusing the cached copy when one
     * exists. Example: a 1000x800 file gets sampleSize 2, decodes to 500x400, newSize is 400, i is
     * (500-400)/2 = 50, and source rect (50,0,450,400) is drawn into a 400x400 circle, cached
     * under "path_2".
     */
    public static Bitmap getBitmapFromFile(String filename, int margin) {

        int sampleSize;

        // get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        // A file that cannot be read leaves outWidth at -1 or 0, so sampleSize stays 1.
        BitmapFactory.decodeFile(filename, bmOptions);
        int photoW = bmOptions.outWidth;

        sampleSize = 1;
        if (photoW > 400) {
            sampleSize = 2;
        }

        Bitmap croppedBitmap;
        if (m_Bitmaps.containsKey(filename + "_" + sampleSize)) {
            croppedBitmap = m_Bitmaps.get(filename + "_" + sampleSize);
        } else {
            croppedBitmap = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;

                // If decoding fails this returns null and the next line throws; the catch below
                // then leaves croppedBitmap null and nothing is cached.
                Bitmap bitmap = BitmapFactory.decodeFile(filename, options);

                int newSize;
                // The shorter side sets the square size, so the crop always fits the decoded
                // image.
                if (bitmap.getWidth() < bitmap.getHeight()) {
                    newSize = bitmap.getWidth();
                } else {
                    newSize = bitmap.getHeight();
                }

                // crop to a square and mask it with a circle
                croppedBitmap = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(croppedBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // Only the width is centred; for a portrait image i is 0 and the square comes from
                // the top rows.
                int i = (bitmap.getWidth() - newSize) / 2;
                Rect rBitmap = new Rect(i, 0, i + newSize, newSize);
                Rect rect = new Rect(0, 0, newSize, newSize);
                // Clears to fully transparent so pixels outside the circle stay transparent.
                canvas.drawARGB(0, 0, 0, 0);
                canvas.drawCircle((int) (newSize / 2), (int) (newSize / 2), (int) (newSize / 2), paint);
                // SRC_IN keeps the photo only where the circle was already painted, which gives
                // the round mask.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rBitmap, rect, paint);

                // The full decoded bitmap is freed at once; only the cropped copy is kept and
                // cached.
                bitmap.recycle();

                m_Bitmaps.put(filename + "_" + sampleSize, croppedBitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return croppedBitmap;
    }

    /**
     * Later calls return the same instance and ignore their context argument.
     */
    public static DoseGrabberService getDoseGrabber(Context context) {

        if (m_DoseGrabber == null) {
            m_DoseGrabber = new DoseGrabberService(context);
        }

        return m_DoseGrabber;
    }

    private static FirebaseAnalytics m_FirebaseAnalytics;
    public GoogleApiClient m_GoogleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();

        Utils.log("SunSense App Started");

        // Registers the process-wide lifecycle observer before anything else, so app foreground
        // and background changes are seen from the start.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver(getBaseContext()));

        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(getBaseContext());

        // The object is not kept, so any effect comes from its constructor; it runs before
        // initCoins, which reads DataAccess.Database.
        new DataAccess(getBaseContext());

        UtilsSharedPreferences utilsSharedPreferences = new UtilsSharedPreferences(getBaseContext());
        Utils.log("Current database version is " + utilsSharedPreferences.getInt(GlobalConstants.PREF_KEY_DB_VERSION, 1));

        // Consent defaults to true when no preference is stored, so crash reporting starts unless
        // the user has turned it off.
        boolean crashlytics = utilsSharedPreferences.getBoolean(GlobalConstants.PREF_KEY_CONSENT_FA, true);
        Utils.log("Crashlytics is enabled: " + crashlytics);
        if (crashlytics) {
            Fabric.with(this, new Crashlytics());
        }

        boolean googleAnalytics = utilsSharedPreferences.getBoolean(GlobalConstants.PREF_KEY_CONSENT_GA, true);
        Utils.log("Google Analytics is enabled: " + googleAnalytics);
        // Unlike Crashlytics, analytics is always initialised; only its collection is switched by
        // consent.
        m_FirebaseAnalytics.setAnalyticsCollectionEnabled(googleAnalytics);

        DorsalorReceiver m_Receiver = new DorsalorReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addCategory("DAILY");
        filter.addCategory("COIN_CLASSIC_ALARM");
        filter.addCategory("DOSE_ALARM");
        filter.addCategory("PROTECTION_ALERT");
        filter.addCategory("SUNSCREEN_ALERT");
        filter.addCategory("DOWNLOAD_UV_DATA");
        filter.addCategory("DOWNLOAD_SETTINGS");
        filter.addCategory("DOWNLOAD_BAND_DATA");
        // The receiver is registered on the application context and is never unregistered here, so
        // it lives as long as the process.
        registerReceiver(m_Receiver, filter);

        FacebookSdk.sdkInitialize(getBaseContext());

        File dorsalorDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dorsalor_directory));
        if (!dorsalorDir.exists()) {
            // mkdir creates one level only, and its result is not checked.
            dorsalorDir.mkdir();
        }

        dorsalorDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dorsalor_directory_media));
        if (!dorsalorDir.exists()) {
            dorsalorDir.mkdir();
        }

        String token = utilsSharedPreferences.getString(GlobalConstants.PREF_KEY_TOKEN, "");
        // Coin services are prepared only for a stored, non-empty token and a SunSense build; a
        // missing token reads as the empty default and skips this.
        if(!token.equals("") && Utils.isSunSense(getBaseContext())) {
            initCoins(getBaseContext());
        }

        // Either the fine or the coarse permission is enough; without both, m_GoogleApiClient
        // stays null and no location is read.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            m_GoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            m_GoogleApiClient.connect();
        }
    }

    /**
     * Connects one service and forwards its live readings: state, current UV, RGBW, accumulated
     * dose, RSSI and info messages, each as a broadcast carrying USER_UUID. STATE values sent are
     * 1 while connecting, 2 once data or a connection arrives, and 0 on disconnect.
     */
    public static void connectInfo(final Context context, final SunSenseProService service) {

        final Coin coin = service.getCoin();

        // The trailing argument here is 1, while connect passes 0 for the same call.
        service.connect(new ICoinCallback() {
            @Override
            public void tryToConnect() {
                Intent intent = new Intent("SUNSENSE_PRO_STATE");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("STATE", 1);
                context.sendBroadcast(intent);
            }

            @Override
            public void failedToWriteMaxDose() {

            }

            @Override
            public void updateCurrentUv(int uva, int uvb, double uvi, double uviH) {
                // Any UV update also reports STATE 2, so listeners see the device as connected
                // even if connected() was missed.
                Intent intent = new Intent("SUNSENSE_PRO_STATE");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("STATE", 2);
                context.sendBroadcast(intent);

                intent = new Intent("SUNSENSE_PRO_CURRENT_UVI");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("UVA", uva);
                intent.putExtra("UVB", uvb);
                intent.putExtra("UVI", uvi);
                intent.putExtra("UVI-H", uviH);
                context.sendBroadcast(intent);
            }

            @Override
            public void updateCurrentRGBW(int red, int green, int blue, int white) {
                Intent intent = new Intent("SUNSENSE_PRO_STATE");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("STATE", 2);
                context.sendBroadcast(intent);

                intent = new Intent("SUNSENSE_PRO_CURRENT_RGBW");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("R", red);
                intent.putExtra("G", green);
                intent.putExtra("B", blue);
                intent.putExtra("W", white);
                context.sendBroadcast(intent);
            }

            @Override
            public void bluetoothNotEnabled() {
                Intent intent = new Intent("SUNSENSE_PRO_NO_BLUETOOTH");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                context.sendBroadcast(intent);
            }

            @Override
            public void close() {

            }

            @Override
            public void updateAccumulatedDose(double uvi, int uva, int uvb, int red, int green, int blue, int white) {

                Intent intent = new Intent("SUNSENSE_PRO_STATE");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("STATE", 2);
                context.sendBroadcast(intent);

                intent = new Intent("SUNSENSE_PRO_ACCUMULATED_DOSE");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("UVI", uvi);
                intent.putExtra("UVA", uva);
                intent.putExtra("UVB", uvb);
                intent.putExtra("R", red);
                intent.putExtra("G", green);
                intent.putExtra("B", blue);
                intent.putExtra("W", white);

                context.sendBroadcast(intent);
            }

            @Override
            public void updateCoinReadings(ArrayList<CoinReadingUVI> coinReadings) {
            }

            @Override
            public void info(String action, String info) {

                // The action string comes from the service, so receivers must register for
                // whichever actions it sends.
                Intent intent = new Intent(action);
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("VALUE", info);
                context.sendBroadcast(intent);
            }

            @Override
            public void disconnected() {
                Intent intent = new Intent("SUNSENSE_PRO_STATE");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("STATE", 0);
                context.sendBroadcast(intent);
            }

            @Override
            public void updateRssi(int state, int rssi) {
                Intent intent = new Intent("SUNSENSE_PRO_RSSI");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("STATE", state);
                intent.putExtra("RSSI", rssi);

                context.sendBroadcast(intent);
            }

            @Override
            public void noMoreRawData() {

            }

            @Override
            public void connected() {
                Intent intent = new Intent("SUNSENSE_PRO_STATE");
                intent.putExtra("USER_UUID", coin.getUserUuid());
                intent.putExtra("STATE", 2);
                context.sendBroadcast(intent);

                // Once connected, the service is switched into this mode right away with
                // enableSienseMode(true).
                service.enableSienseMode(true);
            }

            @Override
            public void showFirmwareUpdateDialog() {

            }

            @Override
            public void sendMaxDose() {
                
            }

            @Override
            public void readyToUploadNewFirmware() {

            }

        },1);
    }

    /**
     * Gets a service instance for every paired coin without connecting, so later lookups reuse
     * set-up services.
     */
    public static void initCoins(Context context) {
        CoinReadingUVIRepository mCoinReadingUVIRepository = new CoinReadingUVIRepository(DataAccess.Database, context, LockDB);
        CoinRepository mCoinRepository = new CoinRepository(context);
        ArrayList<Coin> coins = mCoinRepository.getAllPairedCoins();

        for (Coin coin : coins) {
            SunSenseProService cConnectCoin = SunSenseProService.getInstance(context, mCoinReadingUVIRepository, mCoinRepository, coin);
        }
    }

    /**
     * Connects every paired coin for normal use. The account and the NO_SPF flag are read once
     * here and captured by each callback, so changes made after this call are not seen by
     * sendMaxDose.
     */
    public static void connect(final Context context) {

        CoinReadingUVIRepository mCoinReadingUVIRepository = new CoinReadingUVIRepository(DataAccess.Database, context, LockDB);
        CoinRepository mCoinRepository = new CoinRepository(context);
        ArrayList<Coin> coins = mCoinRepository.getAllPairedCoins();

        AccountRepository accountRepository = new AccountRepository(context);
        final AccountData account = accountRepository.getAccount();

        final boolean NO_SPF = new UtilsSharedPreferences(context).getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);

        for (final Coin coin : coins) {
            // cConnectCoin is final so the callbacks below can call back into the same service.
            final SunSenseProService cConnectCoin = SunSenseProService.getInstance(context, mCoinReadingUVIRepository, mCoinRepository, coin);
            cConnectCoin.connect(new ICoinCallback() {
                @Override
                public void tryToConnect() {
                    Intent intent = new Intent("SUNSENSE_PRO_STATE");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    intent.putExtra("STATE", 1);
                    context.sendBroadcast(intent);
                }



                @Override
                public void failedToWriteMaxDose() {

                    Intent intent = new Intent("SUNSENSE_PRO_FAILED_TO_WRITE_MAX_DOSE");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    context.sendBroadcast(intent);
                }

                @Override
                public void updateCurrentUv(int uva, int uvb, double dailyAccumulatedUVI, double dose) {
                    Intent intent = new Intent("SUNSENSE_PRO_STATE");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    intent.putExtra("STATE", 2);
                    context.sendBroadcast(intent);

                    intent = new Intent("SUNSENSE_PRO_CURRENT_UVI");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    intent.putExtra("UVA", uva);
                    intent.putExtra("UVB", uvb);
                    intent.putExtra("UVI", dailyAccumulatedUVI);
                    intent.putExtra("DOSE", dose);
                    context.sendBroadcast(intent);
                }

                @Override
                public void info(String action, String info) {

                }

                @Override
                public void updateCoinReadings(ArrayList<CoinReadingUVI> coinReadings) {

                    // Device readings are not broadcast while demo readings are on, so demo data
                    // on screen is not overwritten.
                    if (!DorsalorApplication.ShowDemoReadings) {
                        Intent intent = new Intent("SUNSENSE_PRO_READINGS");
                        intent.putExtra("USER_UUID", coin.getUserUuid());
                        // Readings travel as a parcelable list, so CoinReadingUVI must stay
                        // Parcelable for this extra to work.
                        intent.putParcelableArrayListExtra("READINGS", coinReadings);
                        context.sendBroadcast(intent);
                    }
                }

                @Override
                public void bluetoothNotEnabled() {
                    Intent intent = new Intent("SUNSENSE_PRO_NO_BLUETOOTH");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    context.sendBroadcast(intent);
                }

                @Override
                public void close() {
                    Intent intent = new Intent("SUNSENSE_PRO_STATE");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    // STATE 3 is sent only from this path, on close; connectInfo's close does
                    // nothing.
                    intent.putExtra("STATE", 3);
                    context.sendBroadcast(intent);
                }

                @Override
                public void updateAccumulatedDose(double uvi, int uva, int uvb, int red, int green, int blue, int white) {

                }

                @Override
                public void updateCurrentRGBW(int red, int green, int blue, int white) {
                }

                @Override
                public void updateRssi(int state, int rssi) {

                }

                @Override
                public void noMoreRawData() {
                }

                @Override
                public void disconnected() {
                    Intent intent = new Intent("SUNSENSE_PRO_STATE");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    intent.putExtra("STATE", 0);
                    context.sendBroadcast(intent);
                }

                @Override
                public void connected() {

                    Intent intent = new Intent("SUNSENSE_PRO_STATE");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    intent.putExtra("STATE", 2);
                    context.sendBroadcast(intent);

                    // After connecting, the firmware version is read next; the update and
                    // ready-to-upload callbacks below follow from that exchange.
                    cConnectCoin.readFirmwareVersion();
                }

                @Override
                public void showFirmwareUpdateDialog() {

                    Intent intent = new Intent("SUNSENSE_PRO_UPDATE");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    intent.putExtra("STATE", 2);
                    context.sendBroadcast(intent);
                }

                @Override
                public void readyToUploadNewFirmware() {
                    Intent intent = new Intent("SUNSENSE_PRO_READY_TO_UPLOAD_NEW_FIRMWARE");
                    intent.putExtra("USER_UUID", coin.getUserUuid());
                    context.sendBroadcast(intent);
                }

                // Works out the daily UV limit for the coin's user and writes it to the device.
                // uviMaxDose = SED × spfApply × quality factor. Example: SED 2.5, first SPF 30,
                // NO_SPF false gives 2.5 × 30 × getQualityApplyFactor(false). With no SPF products
                // or NO_SPF set, spfApply stays 1 and the factor is asked for with true.
                @Override
                public void sendMaxDose() {
                    // account.getUser must find this UUID; otherwise user is passed on as whatever
                    // getUser returns.
                    UserData user = account.getUser(coin.getUserUuid());

                    float SED = UVDataManager.getSEDDailyMax(context, user);

                    float spfApply = 1;
                    ArrayList<Integer> spfs = UVDataManager.getSPFProducts(context, account.SPF);
                    if (!NO_SPF && spfs.size() > 0) {
                        // Only the first listed SPF product is used.
                        spfApply = spfs.get(0);
                    }

                    float uviMaxDose = SED * spfApply * UVDataManager.getQualityApplyFactor(spfs.size() == 0 ? true : NO_SPF);

                    cConnectCoin.setUviMaxDose(uviMaxDose);
                }

            },0);
        }
    }

    /**
     * The value goes under "CATEGORY" and type is the event name; m_FirebaseAnalytics must already
     * be set by onCreate.
     */
    public static void logEvent(String value, String type) {

        Bundle bundle = new Bundle();
        bundle.putString("CATEGORY", value);

        m_FirebaseAnalytics.logEvent(type, bundle);
    }

    /**
     * Same as the two-argument form, plus a "LABEL" parameter.
     */
    public static void logEvent(String value, String type, String label) {

        Bundle bundle = new Bundle();
        bundle.putString("CATEGORY", value);
        bundle.putString("LABEL", label);

        m_FirebaseAnalytics.logEvent(type, bundle);
    }

    public static void logScreen(Activity activity, String name) {
        m_FirebaseAnalytics.setCurrentScreen(activity, name, null /* class override */);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation returns a cached fix and may be null, in which case the stored
        // coordinates keep their old values.
        Location location = LocationServices.FusedLocationApi.getLastLocation(m_GoogleApiClient);
        if (location != null) {
            UtilsSharedPreferences sharedPreferences = new UtilsSharedPreferences(getBaseContext());
            sharedPreferences.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LATITUDE, location.getLatitude());
            sharedPreferences.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LONGITUDE, location.getLongitude());
        }

        try {
            // The client is used for a single lookup, so it disconnects right after reading;
            // errors on disconnect are ignored.
            m_GoogleApiClient.disconnect();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        try {
            // Suspension ends the lookup too, so the client is not reconnected.
            m_GoogleApiClient.disconnect();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            // A failed connection just closes the client, and no location is stored.
            m_GoogleApiClient.disconnect();
        } catch (Exception ex) {

        }
    }
}
