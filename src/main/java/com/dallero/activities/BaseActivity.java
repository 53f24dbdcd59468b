/*
 * Provides a shared base for the app's screens: it fixes portrait orientation and the slide
 * transition, restores a progress dialog after recreation, applies typefaces to a view tree, and
 * hosts a side drawer and an ad overlay. A subclass calls initLayout after setting its content
 * view, which wires the header menu button and the drawer list. onResume then creates an
 * AdPresenter and a SideMenuPresenter, passing this activity as their IAdView and ISideMenuView,
 * whose showAd and updateSideMenu are implemented here. Progress dialog state lives in four fields
 * that onSaveInstanceState writes and onCreate reads back. A FORCE_LOG_OUT broadcast or preference
 * flag leads to logOut or finish. onPause and onUserLeaveHint stop the services in
 * DorsalorApplication.SunSenseProServices when the user leaves.
 */
package com.dallero.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.adapters.SideBarAdapter;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.program.AdData;
import com.dallero.data.entity.ui.SideBarItem;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.IntervalRepository;
import com.dallero.data.repository.PreferenceRepository;
import com.dallero.domain.services.program.ProgramService;
import com.dallero.domain.services.sunsensepro.SunSenseProService;
import com.dallero.presenter.ad.AdPresenter;
import com.dallero.presenter.ad.IAdView;
import com.dallero.presenter.sidemenu.ISideMenuView;
import com.dallero.presenter.sidemenu.SideMenuPresenter;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.DorsalorDrawer;
import com.dallero.view.DorsalorEditText;
import com.dallero.view.DorsalorHeaderView;
import com.dallero.view.DorsalorRadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity with shared features such as the side menu, ads and progress dialogs.
 */
public class BaseActivity extends Activity implements IAdView, ISideMenuView {
    /**
     * Ad overlay inflated by showAd and added on top of the content. It is null until the first ad
     * is shown, and closeAd dereferences it, so closeAd must only run after showAd.
     */
    private RelativeLayout m_LayoutOverlay;
    /**
     * Set by initLayout and null on layouts without a drawer_layout view. In that case
     * toggleDrawer, showDrawer, hideDrawer, updateSideMenu and the menu refresh in onResume all do
     * nothing.
     */
    private DorsalorDrawer m_LayoutDrawer;
    private ListView m_ListDrawer;
    /**
     * First looked up in the activity layout by initLayout, then replaced in showAd by the image
     * view inside the inflated overlay.
     */
    private ImageView m_ImageAd;
    private ImageView m_ImageAdCloseButton;
    /**
     * Only showDrawer and hideDrawer change this flag; toggleDrawer reads it to choose which of
     * the two to call.
     */
    private boolean m_IsOpen = false;
    private ProgressDialog m_Progress;
    /**
     * Backing list handed to SideBarAdapter. updateSideMenu refills it in place and
     * refreshCurrentUserMenuData overwrites positions 0 and 2, so the adapter always sees the same
     * list instance.
     */
    private ArrayList<SideBarItem> m_Items = new ArrayList<SideBarItem>();
    private boolean m_ProgressIsCancelable = false;
    private AdPresenter m_AdPresenter;
    private DorsalorHeaderView m_Header;
    private SideMenuPresenter m_SideMenuPresenter;
    private SideBarAdapter m_Adapter;
    /**
     * These progress fields are written to the saved state so that onCreate can show the dialog
     * again after the activity is recreated.
     */
    private boolean m_ProgressIsShowing = false;
    private String m_ProgressTitle = "";
    private String m_ProgressMessage = "";
    /**
     * Name passed to initLayout. onResume compares it with StartActivity and SplashActivity to
     * decide whether a forced log-out finishes this screen or clears the stored login. A screen
     * that never calls initLayout keeps the empty name.
     */
    private String m_ActivityName = "";
    /**
     * Set by the startActivity override and cleared in onResume, so onUserLeaveHint can tell a
     * move to another screen apart from the user leaving the app.
     */
    private boolean m_ActivityStarted = false;
    public boolean isTablet;
    public boolean isNormalScreenSize;
    /**
     * Loaded once in onCreate and applied by latofied. Before onCreate they are null, so latofied
     * must run after it.
     */
    private Typeface m_TypefaceLatoBold;
    private Typeface m_TypefaceLatoRegular;
    private Typeface m_TypefaceLatoLight;

    /**
     * Registered in onResume and unregistered in onPause, so a FORCE_LOG_OUT broadcast only
     * reaches this activity while it is between those two calls.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("FORCE_LOG_OUT")) {
                logOut();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Read from bool resources, so the values follow the resource qualifiers of the device;
        // subclasses can check them after super.onCreate returns.
        isTablet = BaseActivity.this.getBaseContext().getResources().getBoolean(R.bool.isTablet);
        isNormalScreenSize = BaseActivity.this.getBaseContext().getResources().getBoolean(R.bool.isNormalSize);

        // requestWindowFeature has to run before any content is set, so subclasses must call
        // setContentView only after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The dialog is shown again only when it was showing at save time, using the saved title
        // and message.
        if (savedInstanceState != null) {
            m_ProgressIsShowing = savedInstanceState.getBoolean("PROGRESS");
            m_ProgressIsCancelable = savedInstanceState.getBoolean("PROGRESS_CANCEL");

            if (m_ProgressIsShowing) {
                m_ProgressTitle = savedInstanceState.getString("PROGRESS_TITLE");
                m_ProgressMessage = savedInstanceState.getString("PROGRESS_MESSAGE");
                showProgress(m_ProgressTitle, m_ProgressMessage);
            }
        }

        // SwipeDirection is a static value that the screen starting this one sets just before
        // startActivity. A value of 0 picks the left slide pair; any other value picks the right
        // pair.
        if (DorsalorApplication.SwipeDirection == 0) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }


        m_TypefaceLatoLight = Utils.getTypefaceLight(getBaseContext());
        m_TypefaceLatoRegular = Utils.getTypefaceRegular(getBaseContext());
        m_TypefaceLatoBold = Utils.getTypefaceBold(getBaseContext());
    }

    /**
     * Asks the user for weather consent. OK opens ConsentActivity with the given page name as the
     * FROM extra and finishes this screen; Cancel only closes the dialog.
     */
    public void showNoWeatherConsentDialog(String page) {
        // Copied into a final local so the anonymous click listener can capture it.
        final String m_Page = page;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.text_content_warning_dark_sky));

        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Set before startActivity so the next screen's onCreate picks the matching slide
                // animation.
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                Intent intent = new Intent(getBaseContext(), ConsentActivity.class);
                intent.putExtra("FROM", m_Page);
                // CLEAR_TOP removes the activities above an existing ConsentActivity in this task
                // instead of stacking another copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel
                dialog.dismiss();
            }
        });

        AlertDialog a = builder.create();
        a.show();
    }

    /**
     * Sets the typeface on a view and then recursively on its children. Button gets regular,
     * EditText gets light, a TextView with the header title id gets bold, and other TextViews get
     * light. For example, a root holding a header title and a button is a ViewGroup, so both
     * children are visited: the title becomes bold and the button regular. For a ListView only the
     * rows currently created are reached, so rows bound after the call keep the typeface the
     * adapter gives them.
     */
    public void latofied(View v) {
        if (v instanceof TextView) {
            TextView textView = (TextView) v;

            if (textView instanceof Button) {
                textView.setTypeface(m_TypefaceLatoRegular);
            } else if (textView instanceof EditText) {
                if (textView instanceof DorsalorEditText) {
                    textView.setTypeface(m_TypefaceLatoLight);
                } else {
                    textView.setTypeface(m_TypefaceLatoLight);
                }
            } else {
                if (textView.getId() == R.id.text_dorsalor_header_title) {
                    textView.setTypeface(m_TypefaceLatoBold);
                } else {
                    textView.setTypeface(m_TypefaceLatoLight);
                }
            }
        } else if (v instanceof DorsalorRadioButton) {
            ((DorsalorRadioButton) v).setTypeface(m_TypefaceLatoRegular);
        } else if (v instanceof ListView) {
            for (int i = 0; i < ((ListView) v).getChildCount(); i++) {
                latofied(((ListView) v).getChildAt(i));
            }
        }

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                latofied(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Creates each presenter once per activity instance. onResume calls this on every resume, and
     * the null checks keep the same presenters across pause and resume.
     */
    private void initializePresenter() {
        if (m_AdPresenter == null)
            m_AdPresenter = new AdPresenter(getBaseContext(), this);

        if (m_SideMenuPresenter == null)
            m_SideMenuPresenter = new SideMenuPresenter(getBaseContext(), this);
    }

    /**
     * m_AdPresenter is created in onResume, so this must only be called after the first onResume.
     */
    public void initAd(String code) {
        m_AdPresenter.initAd(code);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on each resume so that a later onUserLeaveHint only sees activities started since
        // then.
        m_ActivityStarted = false;
        initializePresenter();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FORCE_LOG_OUT");
        // From Android 13 a context receiver needs an export flag. NOT_EXPORTED accepts only
        // broadcasts sent from inside the app; before that, the app's own signature permission
        // keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_Receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_Receiver, intentFilter, getPackageName() + ".permission.FORCE_LOG_OUT", null);
        }

        UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());

        // A set force-log-out flag finishes every screen except StartActivity and SplashActivity;
        // when one of those two resumes, it removes the flag along with the stored token and
        // email. Example: with the flag set, a screen named "PlanningActivity" calls finish, while
        // "StartActivity" clears the three keys and stays open.
        boolean forceLogOutFlagSet = prefs.getBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, false);

        if (forceLogOutFlagSet && !m_ActivityName.equals("StartActivity") && !m_ActivityName.equals("SplashActivity")) {
            finish();
        } else if (forceLogOutFlagSet) {
            Utils.log("Clear flags");
            prefs.remove(GlobalConstants.PREF_KEY_FORCE_LOG_OUT);
            prefs.remove(GlobalConstants.PREF_KEY_TOKEN);
            prefs.remove(GlobalConstants.PREF_KEY_EMAIL);
        }

        // Only screens with a drawer request menu data. The presenter is given the selected user's
        // uuid from preferences (empty when none is stored) and the tester and sun-sense modes
        // that Utils reports.
        if (m_LayoutDrawer != null) {
            String uuid = prefs.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
            m_SideMenuPresenter.updateSideMenu(uuid, Utils.isTester(getBaseContext()), Utils.isSunSense(getBaseContext()));
        }
    }

    /**
     * Returns true when the top activity of the most recent task belongs to a different package.
     * It returns false when that activity is in this package or when the task list is empty.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Activity classes live under com.dallero while the app package differs, so this checks the
     * top activity's class name rather than its package name. It assumes the task list is not
     * empty.
     */
    private boolean isAppInFront() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        String packageName = taskInfo.get(0).topActivity.getClassName();
        // Example: a top class of com.dallero.activities.PlanningActivity gives true; a launcher
        // activity from another app gives false.
        return packageName.contains("com.dallero");
    }

    @Override
    protected void onUserLeaveHint() {
        Utils.log("onUserLeaveHint " + m_ActivityStarted);
        // No activity was started from here, so the user is leaving the app
        if (!m_ActivityStarted) {
            Utils.log("BLE connections 1 stop and kill screen is on");
            for (SunSenseProService service : DorsalorApplication.SunSenseProServices) {
                service.stop();
                service.disconnect();
            }
        }
    }

    /**
     * Only starts made through this method set the flag. This includes drawer entries, ad clicks
     * and logOut.
     */
    @Override
    public void startActivity(Intent intent) {
        // Remember that leaving this activity was caused by starting another one
        m_ActivityStarted = true;
        super.startActivity(intent);
    }

    /**
     * Pauses both presenters, then handles the services in three cases. Screen on with an activity
     * from this app on top: stop only. Screen on with another app on top: stop and disconnect.
     * Screen off: stop and disconnect. Example: turning the display off while this screen is
     * visible makes isInteractive false, so every service is disconnected.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (m_AdPresenter != null)
            m_AdPresenter.pause();

        if (m_SideMenuPresenter != null)
            m_SideMenuPresenter.pause();

        Utils.log("BLE connections check");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isInteractive()) {
            if (isAppInFront()) {
                Utils.log("BLE connections 2 just stop app is in front");
                for (SunSenseProService service : DorsalorApplication.SunSenseProServices) {
                    service.stop();
                }
            } else {
                Utils.log("BLE connections 2 stop and kill screen is on");
                for (SunSenseProService service : DorsalorApplication.SunSenseProServices) {
                    service.stop();
                    service.disconnect();
                }
            }
        } else {
            Utils.log("BLE connections 2 stop and kill screen is off");
            for (SunSenseProService service : DorsalorApplication.SunSenseProServices) {
                service.stop();
                service.disconnect();
            }
        }

        // unregisterReceiver throws when the receiver is not registered; the empty catch lets
        // onPause finish in that case.
        try {
            unregisterReceiver(m_Receiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Lets a subclass finish itself when the force-log-out flag is set. Unlike onResume, it makes
     * no exception for StartActivity or SplashActivity and does not clear the flag.
     */
    public void checkAuth() {
        UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());

        boolean forceLogOutFlagSet = prefs.getBoolean(GlobalConstants.PREF_KEY_FORCE_LOG_OUT, false);

        if (forceLogOutFlagSet)
            finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read in onCreate. Title and message are always saved, but
        // onCreate only reads them back when PROGRESS is true.
        savedInstanceState.putBoolean("PROGRESS", m_ProgressIsShowing);
        savedInstanceState.putString("PROGRESS_TITLE", m_ProgressTitle);
        savedInstanceState.putString("PROGRESS_MESSAGE", m_ProgressMessage);
        savedInstanceState.putBoolean("PROGRESS_CANCEL", m_ProgressIsCancelable);
    }

    public void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    /**
     * Returns null until initLayout runs, and stays null on layouts without layout_header.
     */
    public DorsalorHeaderView getHeader() {
        return m_Header;
    }

    /**
     * Fades the overlay out over 200 ms. Its views stop being clickable when the fade starts, so
     * taps during the fade call no click listener; at the end the overlay is set to GONE.
     */
    public void closeAd() {
        Animation a = new AlphaAnimation(1f, 0f);
        a.setInterpolator(new LinearInterpolator());
        a.setDuration(200);

        AnimationSet as = new AnimationSet(false);
        as.addAnimation(a);
        // Keeps the overlay at zero alpha after the animation, until onAnimationEnd hides it.
        as.setFillAfter(true);

        as.setAnimationListener(new Animation.AnimationListener() {
            @SuppressWarnings("ResourceType")
            @Override
            public void onAnimationStart(Animation animation) {
                m_LayoutOverlay.setClickable(false);
                m_ImageAdCloseButton.setClickable(false);
                m_ImageAd.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                m_LayoutOverlay.setVisibility(View.GONE);
                // Clears the touch-consuming listener that showAd sets when CloseOnScreen is
                // false.
                m_LayoutOverlay.setOnTouchListener(null);
            }
        });

        m_LayoutOverlay.startAnimation(as);
    }

    /**
     * Each subclass must call this after setContentView, because it looks up views in the current
     * layout. The name passed in is what onResume checks in the force-log-out case. A layout with
     * left_drawer must also contain drawer_layout, since m_LayoutDrawer is used as soon as the
     * list is found. Without left_drawer, no click handling or adapter is set up.
     */
    public void initLayout(String activityName, final BaseActivity activity) {
        m_ActivityName = activityName;

        m_LayoutDrawer = (DorsalorDrawer) findViewById(R.id.drawer_layout);
        m_ListDrawer = (ListView) findViewById(R.id.left_drawer);
        m_ImageAd = (ImageView) findViewById(R.id.image_ad);

        m_Header = (DorsalorHeaderView) findViewById(R.id.layout_header);

        if (m_Header != null) {
            m_Header.setMenuListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDrawer();
                }
            });
        }

        if (m_ListDrawer != null) {
            m_LayoutDrawer.setCurrentActivity(activityName, activity);

            // Dispatches on item type first: program, URL and video entries carry their target in
            // MenuItemData. All other entries are matched by their text against the localized menu
            // strings, so an entry whose text matches none of them does nothing. Example: text
            // equal to getString(R.string.menu_item_settings) opens SettingsActivity.
            m_ListDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (m_Items.get(position).Type == SideBarItem.SIDE_BAR_ITEM_TYPE_PROGRAM) {
                        DorsalorApplication.logEvent("Side Menu", m_Items.get(position).MenuItemData.AnalyticsTitle);
                        // Every drawer navigation sets SwipeDirection before starting, so the
                        // started screen's onCreate chooses its slide animation from it.
                        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                        Intent intent = new Intent(view.getContext(), PageActivity.class);
                        intent.putExtra("PAGE_ID", m_Items.get(position).MenuItemData.MenuContentId);
                        startActivity(intent);
                        hideDrawer();
                    } else if (m_Items.get(position).Type == SideBarItem.SIDE_BAR_ITEM_TYPE_URL) {
                        DorsalorApplication.logEvent("Side Menu", m_Items.get(position).MenuItemData.AnalyticsTitle);
                        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_Items.get(position).MenuItemData.MenuExternalLink));
                        startActivity(browserIntent);
                        hideDrawer();
                    } else if (m_Items.get(position).Type == SideBarItem.SIDE_BAR_ITEM_TYPE_VIDEO) {
                        DorsalorApplication.logEvent("Side Menu", m_Items.get(position).MenuItemData.AnalyticsTitle);
                        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                        Uri url = Uri.parse(m_Items.get(position).MenuItemData.MenuContentId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        // setDataAndType replaces the data given to the constructor and adds the
                        // MIME type, so only apps that accept video/mp4 are offered. MenuContentId
                        // holds the video address for this item type.
                        intent.setDataAndType(url, "video/mp4");
                        startActivity(intent);
                        hideDrawer();
                    } else {
                        if (m_Items.get(position).Text.equals(getString(R.string.menu_item_protection))) {
                            DorsalorApplication.logEvent("Side Menu", "Plan Your Day");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), PlanningActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_help))) {
                            DorsalorApplication.logEvent("Side Menu", "Tutorial");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), IntroActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_sunsense_one)) || m_Items.get(position).Text.equals(getString(R.string.menu_item_sunsense_pro))) {
                            DorsalorApplication.logEvent("Side Menu", m_Items.get(position).Text);
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), CoinActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_weather))) {
                            // Weather opens only once the consent flag is stored. Otherwise the
                            // consent dialog is shown with "Coin" as the page name, and the drawer
                            // is left open.
                            UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
                            boolean consent = prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_DS, false);

                            if (consent) {
                                DorsalorApplication.logEvent("Side Menu", "Weather");
                                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                                Intent intent = new Intent(view.getContext(), WeatherActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                hideDrawer();
                            } else {
                                showNoWeatherConsentDialog("Coin");
                            }
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_uv_index))) {
                            DorsalorApplication.logEvent("Side Menu", "UV & Cloud forecast");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), UvIndexActivity.class);
                            intent.putExtra("CLASS", "com.dallero.activities.PlanningActivity");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_sun_advice))) {
                            DorsalorApplication.logEvent("Side Menu", "Sun advice");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            DorsalorApplication.LastSearch = "";

                            Intent intent = new Intent(view.getContext(), SunAdviceActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_settings))) {
                            DorsalorApplication.logEvent("Side Menu", "Settings");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), SettingsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_backer))) {
                            DorsalorApplication.logEvent("Side Menu", "Feedback");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), FeedbackActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_sign_in))) {
                            DorsalorApplication.logEvent("Side Menu", "Sign up");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            // Sign up
                            Intent signInIntent = new Intent(view.getContext(), CreateAccountActivity.class);
                            signInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(signInIntent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_sign_out))) {
                            DorsalorApplication.logEvent("Side Menu", "Sign out");

                            // No screen is started here, so SwipeDirection is left unchanged until
                            // logOut sets it.
                            hideDrawer();
                            makeSignOutDialog();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_debug))) {
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), DebugMenuItemActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_privacy_policy))) {
                            DorsalorApplication.logEvent("Side Menu", "PrivacyPolicy");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), InfoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ANALYTICS_TITLE", "PrivacyPolicy");
                            intent.putExtra("TITLE_HEADER", getString(R.string.text_privacy_policy_header));
                            intent.putExtra("HEADER", "");
                            intent.putExtra("HIDE_SUB_HEADER", true);
                            intent.putExtra("SHOW_OK_BUTTON", true);
                            intent.putExtra("GO_BACK_BUTTON", true);
                            intent.putExtra("TEXT", Utils.readRawFile(getBaseContext(), R.raw.privacy_policy_sunsense_en));
                            intent.putExtra("CLASS", "com.dallero.activities.PlanningActivity");
                            startActivity(intent);
                            hideDrawer();
                        } else if (m_Items.get(position).Text.equals(getString(R.string.menu_item_disclaimer))) {
                            DorsalorApplication.logEvent("Side Menu", "Disclaimer");
                            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                            Intent intent = new Intent(view.getContext(), InfoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ANALYTICS_TITLE", "Disclaimer");
                            intent.putExtra("TITLE_HEADER", getString(R.string.menu_item_disclaimer));
                            intent.putExtra("HEADER", getString(R.string.menu_item_disclaimer));
                            intent.putExtra("TEXT", Utils.readRawFile(getBaseContext(), R.raw.disclaimer_sunsense_en));
                            intent.putExtra("CLASS", "com.dallero.activities.PlanningActivity");
                            startActivity(intent);
                            hideDrawer();
                        }
                    }
                }
            });

            // The adapter is created over m_Items itself, so changes made in updateSideMenu and
            // refreshCurrentUserMenuData appear after notifyDataSetChanged.
            m_Adapter = new SideBarAdapter(getBaseContext(), m_Items);
            m_ListDrawer.setAdapter(m_Adapter);
        }

        // Applies the typefaces to the whole content tree, including whatever drawer rows exist at
        // this moment.
        latofied((ViewGroup) findViewById(android.R.id.content));
    }

    /**
     * Expects the user entry at index 0 and, in sun-sense mode, the device entry at index 2.
     * ArrayList.set throws IndexOutOfBoundsException when the list has too few items. DeviceType 0
     * or 2 selects the pro entry and any other value the one entry; for example, DeviceType 1
     * shows menu_item_sunsense_one.
     */
    public void refreshCurrentUserMenuData(UserData currentUser) {
        m_Items.set(0, new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_USER, currentUser.Name, currentUser.Photo, currentUser.Gender));
        // Only change SunSense One or Pro icon if SunSense mode is active
        if (Utils.isSunSense(getBaseContext())) {
            if (currentUser.DeviceType != 0 && currentUser.DeviceType != 2)
                m_Items.set(2, new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, getString(R.string.menu_item_sunsense_one), R.drawable.menu_sunsense_one));
            else
                m_Items.set(2, new SideBarItem(SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL, getString(R.string.menu_item_sunsense_pro), R.drawable.menu_sunsense_pro));
        }

        m_Adapter.notifyDataSetChanged();
    }

    /**
     * Signs out through the Facebook login SDK, printing any failure and continuing. It then calls
     * the delete methods of the preference, interval and account repositories before opening
     * StartActivity. CLEAR_TOP removes the screens above an existing StartActivity in the task,
     * and finish closes this one.
     */
    public void logOut() {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PreferenceRepository prefRepo = new PreferenceRepository(getBaseContext());
        AccountRepository accRepo = new AccountRepository(getBaseContext());
        IntervalRepository intRepo = new IntervalRepository(getBaseContext());

        prefRepo.deleteAllPreference();
        intRepo.deleteIntervals();
        accRepo.deleteAccounts();

        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
        Intent welcomeIntent = new Intent(getBaseContext(), StartActivity.class);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(welcomeIntent);
        finish();
    }

    /**
     * Yes dismisses the dialog and calls logOut; No only dismisses it.
     */
    public void makeSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.text_signout_warning));

        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logOut();
            }
        });

        builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel
                dialog.dismiss();
            }
        });

        AlertDialog a = builder.create();
        a.show();
    }


    public void toggleDrawer() {
        if (m_LayoutDrawer != null) {
            if (!m_IsOpen)
                showDrawer();
            else
                hideDrawer();
        }
    }

    public void hideDrawer() {
        if (m_LayoutDrawer != null) {
            m_IsOpen = false;
            m_LayoutDrawer.closeDrawers();
        }
    }

    public void showDrawer() {
        if (m_LayoutDrawer != null) {
            m_IsOpen = true;
            m_LayoutDrawer.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * dismiss can throw if the dialog's window is no longer attached. The exception is ignored,
     * and the fields are reset either way so that nothing is restored after recreation.
     */
    public void hideProgress() {
        if (m_Progress != null) {
            try {
                m_Progress.dismiss();
            } catch (Exception ex) {
                // Nothing can be done
            }
        }

        m_Progress = null;
        m_ProgressIsShowing = false;
    }

    /**
     * Reuses an existing dialog and only replaces its message; when none exists, it creates one
     * with the wait title. Example: calling it with "Loading" and then "Saving" creates the dialog
     * once, and the second call only changes its message.
     */
    public void updateProgress(String text, boolean allowCancel) {
        m_ProgressMessage = text;

        if (m_Progress == null) {
            m_Progress = ProgressDialog.show(this, getString(R.string.text_progress_wait), text);
            m_Progress.setCancelable(allowCancel);
        }

        if (!m_Progress.isShowing()) {
            m_Progress.setCancelable(allowCancel);
            m_Progress.show();
        }

        m_Progress.setMessage(text);
        m_ProgressIsShowing = true;
        m_ProgressIsCancelable = allowCancel;
    }

    /**
     * Same as the two-argument form but leaves the cancelable setting and m_ProgressIsCancelable
     * untouched. A newly created dialog keeps whatever ProgressDialog.show gives it.
     */
    public void updateProgress(String text) {
        m_ProgressMessage = text;

        if (m_Progress == null)
            m_Progress = ProgressDialog.show(this, getString(R.string.text_progress_wait), text);

        if (!m_Progress.isShowing()) {
            m_Progress.show();
        }

        m_Progress.setMessage(text);
        m_ProgressIsShowing = true;
    }

    /**
     * Has no effect when no dialog exists, so the flag then keeps its previous value.
     */
    public void dontAllowProgressCancel() {
        if (m_Progress != null) {
            m_Progress.setCancelable(false);
            m_ProgressIsCancelable = false;
        }
    }

    /**
     * Always replaces any current dialog with a new one rather than updating it. The fields are
     * set before creation, and if ProgressDialog.show throws they are reset so the dialog is not
     * restored later.
     */
    public void showProgress(String title, String text, boolean allowCancel) {
        m_ProgressTitle = title;
        m_ProgressMessage = text;
        m_ProgressIsShowing = true;
        m_ProgressIsCancelable = allowCancel;

        if (m_Progress != null) {
            m_Progress.dismiss();
            m_Progress = null;
        }

        try {
            m_Progress = ProgressDialog.show(this, title, text);
            m_Progress.setCancelable(allowCancel);
        } catch (Exception e) {
            m_ProgressIsShowing = false;
            m_Progress = null;
            Utils.log(e.toString());
        }
    }

    /**
     * Always cancelable. The cancel listener clears m_ProgressIsShowing so that a dialog the user
     * cancelled is not restored after recreation. onCreate uses this form when restoring.
     */
    public void showProgress(String title, String text) {
        m_ProgressTitle = title;
        m_ProgressMessage = text;
        m_ProgressIsShowing = true;
        m_ProgressIsCancelable = true;

        if (m_Progress != null) {
            m_Progress.dismiss();
            m_Progress = null;
        }

        try {
            m_Progress = ProgressDialog.show(this, title, text);
            m_Progress.setCancelable(true);
            m_Progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    m_ProgressIsShowing = false;
                }
            });
        } catch (Exception e) {
            m_ProgressIsShowing = false;
            m_Progress = null;
            Utils.log(e.toString());
        }
    }

    /**
     * Lets the views handle the event first, then works with the focus from before the event. If
     * that view was an EditText, a DorsalorEditText is told to dismiss on every touch. The
     * keyboard check uses the current focus, or the earlier view if focus was cleared.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            if (v instanceof DorsalorEditText) {
                ((DorsalorEditText) v).dismiss();
            }

            View w = getCurrentFocus() != null ? getCurrentFocus() : v;

            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);

            // Converts the raw screen point into the view's parent coordinates, the same space as
            // getLeft to getBottom. Example: a view at left 20 in its parent and at screen x 120,
            // touched at raw x 150, gives x = 150 + 20 - 120 = 50, which is inside the view.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Hide the keyboard when the touch ends outside the focused field
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
            }
        }

        return ret;
    }

    public boolean isDrawerOpen() {
        return m_IsOpen;
    }

    /**
     * Builds an ad overlay from AdData and adds it over the content. The image at AdImageURL is
     * scaled to full display width and placed at the top or bottom. The close button position, the
     * click target and whether a tap anywhere closes the ad all come from the same data. A
     * previous overlay is only hidden before the new one is added, and a null adData does nothing.
     */
    @Override
    public void showAd(final AdData adData) {
        if (adData != null) {
            if (m_LayoutOverlay != null)
                m_LayoutOverlay.setVisibility(View.GONE);

            float scale = getResources().getDisplayMetrics().density;

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            float width = size.x;

            // AdImageURL is used as a local file path here, since decodeFile reads from the file
            // system.
            Bitmap bitmap = BitmapFactory.decodeFile(adData.AdImageURL);
            // Keeps the image's aspect ratio at full display width. Example: a 600x200 image on a
            // 1080 px wide display gives 200 * (1080 / 600) = 360 px.
            int bitmapHeight = (int)((float)bitmap.getHeight() * (width / (float)bitmap.getWidth()));
            // Sizes in dp are converted to pixels with the display density; at density 2.0 the
            // button is 80 px and each margin is 10 px.
            int closeButtonHeight = (int)(40 * scale);
            int borderSize = (int)(5 * scale);

            // Inflated without a parent, so the root's layout attributes are ignored;
            // paramsLayoutOverlay supplies MATCH_PARENT in both directions when the overlay is
            // added.
            m_LayoutOverlay = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.view_ad, null, false);
            RelativeLayout.LayoutParams paramsLayoutOverlay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            RelativeLayout layoutAdLocation = (RelativeLayout) m_LayoutOverlay.findViewById(R.id.layout_ad_location);
            m_ImageAd = (ImageView) m_LayoutOverlay.findViewById(R.id.image_ad);
            m_ImageAdCloseButton = (ImageView) m_LayoutOverlay.findViewById(R.id.image_close_button);

            RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bitmapHeight);
            m_ImageAd.setLayoutParams(paramsImage);
            m_ImageAd.setImageBitmap(bitmap);

            RelativeLayout.LayoutParams paramsClose = new RelativeLayout.LayoutParams(closeButtonHeight, closeButtonHeight);
            paramsClose.setMargins(borderSize, borderSize, borderSize, borderSize);

            // A position matching none of these constants leaves the button visible with only its
            // margins and no alignment rules, which places it at the parent's top left.
            if (adData.CloseButtonPosition.equals(ProgramService.AD_CLOSE_BUTTON_POSITION_NONE)) {
                m_ImageAdCloseButton.setVisibility(View.GONE);
            } else if (adData.CloseButtonPosition.equals(ProgramService.AD_CLOSE_BUTTON_POSITION_TOP_LEFT)) {
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (adData.CloseButtonPosition.equals(ProgramService.AD_CLOSE_BUTTON_POSITION_BOTTOM_LEFT)) {
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (adData.CloseButtonPosition.equals(ProgramService.AD_CLOSE_BUTTON_POSITION_TOP_RIGHT)) {
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else if (adData.CloseButtonPosition.equals(ProgramService.AD_CLOSE_BUTTON_POSITION_BOTTOM_RIGHT)) {
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            m_ImageAdCloseButton.setLayoutParams(paramsClose);

            RelativeLayout.LayoutParams paramsLayoutLocation = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bitmapHeight);
            // Any location other than AD_LOCATION_TOP puts the ad at the bottom.
            if (adData.AdLocation.equals(ProgramService.AD_LOCATION_TOP))
                paramsLayoutLocation.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                paramsLayoutLocation.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            layoutAdLocation.setLayoutParams(paramsLayoutLocation);

            m_ImageAdCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAd();
                }
            });

            // The image is clickable only when GoToURL is non-empty. The ad closes first, then the
            // link opens either in BrowserActivity with a URL extra or in an external app through
            // ACTION_VIEW.
            if (adData.GoToURL != null && !adData.GoToURL.equals("")) {
                m_ImageAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeAd();
                        Intent intent;

                        if (adData.UseInternalBrowser) {
                            intent = new Intent(v.getContext(), BrowserActivity.class);
                            intent.putExtra("URL", adData.GoToURL);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(adData.GoToURL));
                        }

                        startActivity(intent);
                    }
                });
            }

            // With CloseOnScreen, a tap that reaches the overlay closes the ad. Otherwise the
            // touch listener consumes every touch that reaches the overlay, so the views below
            // cannot be used while it is shown.
            if (adData.CloseOnScreen) {
                m_LayoutOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeAd();
                    }
                });
            } else {
                m_LayoutOverlay.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            }

            // Adds the overlay as another child of the window's content view, drawn above the
            // layout the subclass set.
            addContentView(m_LayoutOverlay, paramsLayoutOverlay);
        }
    }

    /**
     * Refills m_Items instead of replacing the field, because the adapter holds that list
     * instance. Screens without a drawer ignore the call.
     */
    @Override
    public void updateSideMenu(ArrayList<SideBarItem> sideBarItems) {
        if (m_LayoutDrawer != null) {
            m_Items.clear();

            for (SideBarItem item : sideBarItems) {
                m_Items.add(item);
            }

            m_Adapter.notifyDataSetChanged();
        }
    }

    private void setUserIdentifier() {
    }
}
