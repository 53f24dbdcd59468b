/*
 * Shows a daily sun-exposure planner for the selected user, built around a watch view of time
 * intervals, with popups for sunscreen factor, sky type and surroundings, and prompts for app
 * update, firmware update and store setup. CoinPresenter loads data and calls back updateUI with a
 * CoinInfo, which is kept in m_Info and used to configure the watch, tab bar and labels. Most user
 * edits mark the watch as touched, save intervals through the presenter and call resume, so the
 * presenter reloads and updateUI runs again. A broadcast receiver is registered in onResume and
 * unregistered in onPause. It passes connection state, readings and live UV values from the device
 * services to the watch and tab bar, filtered by the current user UUID. When a newer privacy
 * policy has not been accepted, onResume opens the policy screen instead of registering the
 * receiver and resuming.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.uv.SPF;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.entity.CoinInfo;
import com.dallero.domain.services.alarm.DorsalorAlarms;
import com.dallero.domain.services.sunsensepro.SunSenseProService;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.presenter.coin.CoinPresenter;
import com.dallero.presenter.coin.ICoinView;
import com.dallero.presenter.pyd.IPydView;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.BubbleView;
import com.dallero.view.IBottomMenuContainer;
import com.dallero.view.OnBadCalculationListener;
import com.dallero.view.OnCircleHitListener;
import com.dallero.view.OnCircleUpdateListener;
import com.dallero.view.OnUserUpdateListener;
import com.dallero.view.PopupAppVersionView;
import com.dallero.view.PopupAtView;
import com.dallero.view.PopupFirmwareView;
import com.dallero.view.PopupSPFView;
import com.dallero.view.PopupSoonView;
import com.dallero.view.PopupStoreView;
import com.dallero.view.PopupUVView;
import com.dallero.view.DorsalorTabBarView;
import com.dallero.view.SunSenseWatch;
import com.dallero.view.UVIndicatorView;
import com.dallero.view.UserView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the view callbacks the presenter drives (updateUI, loading messages and error
 * dialogs) and the container interface the bottom tab bar uses.
 */
public class CoinActivity extends BaseActivity implements IBottomMenuContainer, IPydView, ICoinView
{
    /**
     * Each bubble is a text label beside the matching icon. Location, sky type, environment and
     * tan bubbles get their text in updateUI and its helpers. The experience bubble gets a fixed
     * string in onCreate.
     */
    private BubbleView m_BubbleAt, m_BubbleExperience, m_BubbleLocation, m_BubbleTan, m_BubbleUVType;
    private Button m_ButtonSpf;
    /**
     * The plus and minus icons add or remove a watch interval, and their listeners keep the count
     * between one and three.
     */
    private ImageView m_ImageAdd, m_ImageMinus;
    private ImageView m_ImageAt, m_ImageExperience, m_ImageLocation, m_ImageTan, m_ImageUVType;
    private PopupAppVersionView m_PopupAppVersionView;
    private PopupFirmwareView m_PopupFirmwareView;
    private PopupAtView m_PopupAtView;
    private PopupUVView m_PopupUVView;
    private PopupSPFView m_PopupSPFView;
    private PopupStoreView m_PopupStore;
    
    private PopupSoonView m_PopupSoonView;
    private DorsalorTabBarView m_TabBar;

    private TextView m_TextInformation;
    private UVIndicatorView m_UVIndicator;
    private SunSenseWatch m_Watch;
    private UserView m_UserView;

    /**
     * Created lazily by initializePresenter. It is set to null and rebuilt when the user is
     * switched. Listeners that call it assume onResume or a user switch has already created it.
     */
    private CoinPresenter m_Presenter;
    /**
     * Holds the last data passed to updateUI and is null until the first callback. The receiver
     * and the firmware update listener check for null. The SPF OK and store setup listeners read
     * it directly, so they may only fire after updateUI has run.
     */
    private CoinInfo m_Info;
    /**
     * Sunscreen values used to preselect entries in the SPF popup. updateUI trims the list to its
     * first entry.
     */
    private ArrayList<Integer> m_SPFS = new ArrayList<>();
    /**
     * Sky type from the UV popup or the presenter data. Only GlobalConstants.UV_TYPE_CLEAR_SKY
     * counts as clear sky; any other value is handled as clouded.
     */
    private int m_UvType = 0;
    /**
     * Reflection environment from the environment popup or the presenter data. It is saved through
     * the presenter and used to preselect the popup.
     */
    private int m_At = 0;
    /**
     * Gate for saveIntervals: watch intervals reach the presenter only after this is set. Circle
     * hits, interval add or remove, user switches and the environment, UV and SPF OK handlers set
     * it. Nothing in this class sets it back to false, so after the first edit every later save
     * persists the intervals.
     */
    private boolean m_UserHasTouchedTheWatch = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin);
        initLayout("CoinActivity", this);

        getHeader().setTitle(getString(R.string.text_coin_classic_activity_header));

        m_TabBar = (DorsalorTabBarView) findViewById(R.id.layout_tab);
        m_TabBar.init(this, DorsalorTabBarView.CurrentActivity.coin, true, false);
        m_PopupSoonView = (PopupSoonView) findViewById(R.id.popup_soon);
        m_PopupFirmwareView = (PopupFirmwareView) findViewById(R.id.popup_firmware);
        m_PopupAppVersionView = (PopupAppVersionView) findViewById(R.id.popup_app_version);

        m_Watch = (SunSenseWatch) findViewById(R.id.watch);
        
        m_ImageAdd = (ImageView) findViewById(R.id.image_add);
        m_ImageMinus = (ImageView) findViewById(R.id.image_minus);
        m_TextInformation = (TextView) findViewById(R.id.text_information);
        m_UserView = (UserView) findViewById(R.id.layout_users);
        m_PopupAtView = (PopupAtView) findViewById(R.id.popup_at);
        m_PopupUVView = (PopupUVView) findViewById(R.id.popup_uv);
        m_PopupSPFView = (PopupSPFView) findViewById(R.id.popup_spf);
        m_PopupStore = (PopupStoreView) findViewById(R.id.popup_store);

        m_ButtonSpf = (Button) findViewById(R.id.button_spf);
        m_ImageLocation = (ImageView) findViewById(R.id.image_location);
        m_ImageAt = (ImageView) findViewById(R.id.image_at);
        m_ImageExperience = (ImageView) findViewById(R.id.image_experience);
        m_ImageTan = (ImageView) findViewById(R.id.image_tan);
        m_ImageUVType = (ImageView) findViewById(R.id.image_uv);

        m_UVIndicator = (UVIndicatorView) findViewById(R.id.uv_indicator);

        m_BubbleLocation = (BubbleView) findViewById(R.id.bubble_location);
        m_BubbleUVType = (BubbleView) findViewById(R.id.bubble_uv_type);
        m_BubbleExperience = (BubbleView) findViewById(R.id.bubble_experience);
        m_BubbleTan = (BubbleView) findViewById(R.id.bubble_tan);
        m_BubbleAt = (BubbleView) findViewById(R.id.bubble_at);

        m_UserView.getTitleText().setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TextInformation.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_BubbleLocation.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_BubbleUVType.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_BubbleExperience.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_BubbleAt.setTypeface(Utils.getTypefaceRegular(getBaseContext()));

        // Only the experience bubble gets fixed text here; the other bubbles are filled from
        // presenter data in updateUI.
        m_BubbleExperience.setText(getString(R.string.text_experience));

        m_PopupAppVersionView.setOnRemindMeClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Today's date is stored under the postpone key. updateUI shows the update popup
                // only when the stored date differs from Utils.getCurrentDate(), so the prompt
                // stays hidden for the rest of the day. resume then reloads, and updateUI takes
                // its normal branch.
                UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
                preferences.putString(GlobalConstants.PREF_KEY_APP_VERSION_POSTPONE, Utils.getCurrentDate());
                m_PopupAppVersionView.setVisibility(View.GONE);
                m_Presenter.resume();
            }
        });
        m_PopupAppVersionView.setOnUpdateClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the store listing with ACTION_VIEW. The popup is not hidden, so it is
                // still showing when the user comes back.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
                startActivity(intent);
            }
        });

        m_PopupFirmwareView.setOnRemindMeClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saves today's date under the firmware postpone key. Every service in the
                // application-wide list is then stopped and disconnected before the popup closes
                // and the presenter resumes.
                UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
                preferences.putString(GlobalConstants.PREF_KEY_FIRMWARE_POSTPONE, Utils.getCurrentDate());
                for (SunSenseProService service : DorsalorApplication.SunSenseProServices)
                {
                    service.stop();
                    service.disconnect();
                }

                m_PopupFirmwareView.setVisibility(View.GONE);
                m_Presenter.resume();
            }
        });
        m_PopupFirmwareView.setOnUpdateClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The user UUID picks which unit stays connected; before the first updateUI it
                // comes from the stored selected user.
                String currentUserUuid = m_Info != null ? m_Info.UserUUID
                        : new UtilsSharedPreferences(getBaseContext()).getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
                // keep only the current user's unit connected for the firmware update
                for (SunSenseProService service : DorsalorApplication.SunSenseProServices)
                {
                    // Every service is stopped, but only those whose coin belongs to another user
                    // are disconnected, so the current user's unit stays connected for
                    // FirmwareUpdateActivity. Each service's coin must return a non-null user
                    // UUID. This path hides the popup without calling resume.
                    service.stop();
                    if (!service.getCoin().getUserUuid().equals(currentUserUuid))
                    {
                        service.disconnect();
                    }
                }

                Intent intent = new Intent(getBaseContext(), FirmwareUpdateActivity.class);
                startActivity(intent);

                m_PopupFirmwareView.setVisibility(View.GONE);
            }
        });
        
        m_UserView.setOnUserUpdateListener(new OnUserUpdateListener()
        {
            @Override
            public void update(UserData user)
            {
                // The watch is marked touched and saveIntervals runs while the old presenter still
                // exists and before the new UUID is stored. Then the new selection is written, and
                // the tab bar takes the user's device type, with the second flag true only for
                // type 2.
                m_UserHasTouchedTheWatch = true;
                saveIntervals();
                UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
                preferences.putString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, user.UserUuid);
                m_TabBar.updateCoinType(user.DeviceType, user.DeviceType == 2, false);
                // initializePresenter builds a presenter only when the field is null, so clearing
                // it forces a new instance. The rebuild also reconnects the device services and
                // empties the watch readings before resume loads data for the newly stored user.
                m_Presenter = null;
                initializePresenter();
                m_Presenter.resume();
                refreshCurrentUserMenuData(user);
            }
        });

        m_ImageExperience.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                redirectToExperienceScreen();
            }
        });

        m_ImageTan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                redirectToEditTanScreen();
            }
        });

        m_Watch.setOnCircleHitListener(new OnCircleHitListener()
        {
            @Override
            public void hit()
            {
                // Any hit on a watch circle counts as a user edit, so the next saveIntervals call
                // persists the intervals. Center hits and releases are ignored here.
                m_UserHasTouchedTheWatch = true;
            }

            @Override
            public void hitCenter()
            {

            }

            @Override
            public void release()
            {

            }
        });
        m_Watch.setOnCicleUpdateListener(new OnCircleUpdateListener()
        {
            @Override
            public void update()
            {
                // Keeps the information line under the watch in step with the watch's own text
                // whenever its circles change.
                m_TextInformation.setText(m_Watch.getInfoText());
            }
        });
        m_Watch.setOnBadCalculationListener(new OnBadCalculationListener()
        {
            @Override
            public void badCalculation(int type)
            {
                // The type argument is not used. The watch's dialog is hidden and the information
                // line is refreshed from the watch's text.
                m_Watch.hideDialog();
                m_TextInformation.setText(m_Watch.getInfoText());
            }
        });

        m_ImageAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // At most three intervals: the plus icon does nothing when three already exist.
                // After adding, the intervals are saved and resume reloads data, which leads back
                // to updateUI.
                if(m_Watch.getIntervals().size() < 3)
                {
                    DorsalorApplication.logEvent("Action", "Add Interval");
                    m_Watch.addInterval();
                    m_UserHasTouchedTheWatch = true;
                    saveIntervals();
                    m_Presenter.resume();                    
                }
            }
        });

        m_ImageMinus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // At least one interval always remains, which the SPF OK handler needs when it
                // reads the first interval. The minus icon does nothing when only one is left.
                if(m_Watch.getIntervals().size() > 1)
                {
                    DorsalorApplication.logEvent("Action", "Remove Interval");
                    m_Watch.removeInterval();
                    m_UserHasTouchedTheWatch = true;
                    saveIntervals();
                    m_Presenter.resume();                    
                }
            }
        });

        m_PopupSoonView.setOnBackClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DorsalorApplication.logEvent("PopupComingSoon", "Back");
                m_PopupSoonView.setVisibility(View.GONE);
            }
        });

        m_ImageLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLocation();
            }
        });
        
        m_PopupAtView.setOnCancelClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DorsalorApplication.logEvent("PopupEnvironment", "Cancel");
                m_PopupAtView.setVisibility(View.GONE);
            }
        });
        
        m_PopupAtView.setOnOKClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The chosen environment replaces m_At. UVDataManager's cached levels and dose
                // values are cleared before the presenter saves it, so values computed for the
                // previous environment are not reused. The intervals are saved before resume
                // triggers the reload.
                m_At = m_PopupAtView.getReflectionType();
                DorsalorApplication.logEvent("PopupEnvironment", "OK", "" + m_At);
                m_PopupAtView.setVisibility(View.GONE);
                UVDataManager.resetLevels();
                UVDataManager.clearSEDoseCache();
                m_Presenter.saveEnvironment(m_At);
                m_UserHasTouchedTheWatch = true;
                saveIntervals();
                m_Presenter.resume();
            }
        });
        
        m_ImageAt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPopupAtView();
            }
        });
        
        m_PopupUVView.setOnCancelClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DorsalorApplication.logEvent("PopupUV", "Cancel");
                m_PopupUVView.setVisibility(View.GONE);
            }
        });

        m_PopupUVView.setOnOKClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The popup is hidden and its type is stored before the levels are reset.
                // UvDataType.clearSky is used only for UV_TYPE_CLEAR_SKY; any other popup value
                // maps to clouded.
                m_PopupUVView.setVisibility(View.GONE);
                m_UvType = m_PopupUVView.getUVType();
                DorsalorApplication.logEvent("PopupUV", "OK", "" + m_UvType);
                
                UVDataManager.resetLevels();
                
                UvDataType uvDataType = m_UvType == GlobalConstants.UV_TYPE_CLEAR_SKY
                        ? UvDataType.clearSky
                        : UvDataType.clouded;

                m_UserHasTouchedTheWatch = true;
                saveIntervals();
                m_Presenter.saveUVType(uvDataType);
                m_Presenter.resume();
            }
        });

        m_PopupUVView.setOnForecastClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DorsalorApplication.logEvent("PopupUV", "Show Forecast");
                // The swipe direction is set globally before opening the forecast screen.
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of that screen and
                // closes the activities above it.
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent intent = new Intent(v.getContext(), UvIndexActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        
        m_ImageUVType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPopupUVView();
            }
        });

        m_ButtonSpf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPopupSPF();
            }
        });

        m_PopupSPFView.setOnCancelClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_PopupSPFView.setVisibility(View.GONE);
            }
        });

        m_PopupSPFView.setOnOKClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The email stored in preferences identifies the account the repository updates
                // with the new SPF.
                ArrayList<Integer> selection = m_PopupSPFView.getSelected();
                UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
                AccountRepository repository = new AccountRepository(getBaseContext());
                String email = preferences.getString(GlobalConstants.PREF_KEY_EMAIL, "");
                
                // A single selection of value 0 only sets the no-SPF flag. In that case the
                // account SPF is neither changed nor written to the repository.
                if(selection.size() == 1 && selection.get(0) == 0)
                {
                    preferences.putBoolean(GlobalConstants.PREF_KEY_NO_SPF, true);
                    DorsalorApplication.logEvent("PopupSPF", "OK", "0");
                }
                else
                {
                    preferences.putBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
                    String msg = "";

                    // Joins the selected values with commas for the analytics event. For example,
                    // selections 2 and 5 give "2,5", and a single selection gives just that value.
                    for(Integer sel : selection)
                    {
                        if(msg.length() > 0)
                        {
                            msg += ",";
                        }

                        msg += sel;
                    }

                    DorsalorApplication.logEvent("PopupSPF", "OK", msg);
                    // UVDataManager.toSPF combines the selection into one SPF value. It is written
                    // to the repository and copied into m_Info.Account, so the watch setup below
                    // sees it without a reload.
                    int SPF = UVDataManager.toSPF(getBaseContext(), selection);
                    repository.updateAccountSPF(email, SPF);

                    m_Info.Account.SPF = SPF;
                }
                
                // Clearing the once flag lets showWarning show its dialog again if writing the new
                // maximum dose to a unit fails.
                preferences.putBoolean(GlobalConstants.PREF_KEY_WARNING_ONCE, false);

                // Every device service is stopped, then the application connects again. The keys
                // removed next are built as prefix + user UUID + "_" + today's date, so only
                // today's 75 and 95 percent entries for the current user are cleared.
                for(SunSenseProService service : DorsalorApplication.SunSenseProServices)
                {
                    service.stop();
                }

                DorsalorApplication.connect(getBaseContext());
                preferences.remove(GlobalConstants.PREF_KEY_75_PERCENT + m_Info.UserUUID + "_" + Utils.getCurrentDate());
                preferences.remove(GlobalConstants.PREF_KEY_95_PERCENT + m_Info.UserUUID + "_" + Utils.getCurrentDate());
                
                m_PopupSPFView.setVisibility(View.GONE);
                m_UserHasTouchedTheWatch = true;
                
                UVDataManager.clearSEDoseCache();
                UVDataManager.resetLevels();
                
                // Reads back the flag just written. Even when real sunscreen was chosen, noSPF
                // becomes true if getSPFProducts returns an empty list for the account SPF, so the
                // watch is set up as if no sunscreen were used.
                boolean noSPF = preferences.getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
                
                if(!noSPF)
                {
                    ArrayList SPFS = UVDataManager.getSPFProducts(getBaseContext(), m_Info.Account.SPF);

                    if(SPFS.size() == 0)
                    {
                        noSPF = true;
                    }
                }
                
                // The first interval's start minute is read before the watch is cleared. The watch
                // is then rebuilt from that minute with the updated account and no-SPF mode, and
                // the new intervals are saved because the watch was marked touched.
                int start = (int)m_Watch.getIntervals().get(0).getStartTotalMinutes();
                m_Watch.setAccount(m_Info.Account, m_Info.Account.getUser(m_Info.UserUUID), noSPF);
                m_Watch.clearIntervals();
                m_Watch.initWatchWithTimeInTheSunWithFrom(start);
                saveIntervals();
                m_Presenter.resume();
            }
        });
        
        m_PopupStore.setOnCancelClickListener(new View.OnClickListener()
        {            
            @Override
            public void onClick(View v)
            {
                m_PopupStore.setVisibility(View.GONE);
            }
        });

        m_PopupStore.setOnSetupClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
                String userUuid = preferences.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
                // Uses the stored selected user and falls back to the account's first user when
                // that UUID is not found. The user is handed to EditUserActivity through the
                // application-wide CurrentUser field.
                UserData currentUser = m_Info.Account.getUser(userUuid);
                DorsalorApplication.CurrentUser = (currentUser != null ? currentUser : m_Info.Account.Users.get(0));
                Intent intent = new Intent(view.getContext(), EditUserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        m_PopupStore.setOnShopClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent browse = new Intent(Intent.ACTION_VIEW);
                browse.setData(Uri.parse("http://shop.example/products/"));
                startActivity(browse);
            }
        });
    }
    
    /**
     * Opens the SPF popup in single-selection mode. When the no-SPF flag is set, the first entry
     * from getSPFs is selected, and entries matching m_SPFS only get OriginalSelected. Otherwise
     * matching entries are selected and all others deselected. With m_SPFS empty, the entries keep
     * the selection getSPFs returned.
     */
    public void showPopupSPF()
    {
        m_PopupSPFView.setSignleMode(true);
        m_PopupSPFView.setTitle(getString(R.string.spf_popup_text_recommend_coin));
        ArrayList<SPF> SPFs = UVDataManager.getSPFs(getBaseContext());
        DorsalorApplication.logEvent("Action", "Show SPF popup");
        UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
        boolean noSPF = preferences.getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);

        if(noSPF)
        {
            SPFs.get(0).Selected = true;
        }
        
        if(m_SPFS.size() > 0)
        {
            for(SPF spf : SPFs)
            {
                if(m_SPFS.contains(spf.Value))
                {
                    if(!noSPF)
                    {
                        spf.Selected = true;
                    }
                    else
                    {
                        spf.OriginalSelected = true;
                    }
                }
                else
                {
                    if(!noSPF)
                    {
                        spf.Selected = false;
                    }
                    else
                    {
                        spf.OriginalSelected = false;
                    }
                }
            }
        }
        
        m_PopupSPFView.setSPFs(SPFs);
        m_PopupSPFView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Preselects the current sky type in the popup before showing it.
     */
    public void showPopupUVView()
    {
        DorsalorApplication.logEvent("Action", "Show UV popup");
        m_PopupUVView.setSelected(m_UvType);
        m_PopupUVView.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other navigation helpers, this one finishes the activity after starting the
     * location screen. The FROM_COIN extra is passed along.
     */
    private void showLocation()
    {
        DorsalorApplication.logEvent("Action", "Change Location");
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
        Intent intent = new Intent(getBaseContext(), LocationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FROM_COIN", true);
        startActivity(intent);

        finish();
    }
    
    public void showPopupAtView()
    {
        DorsalorApplication.logEvent("Action", "Show Environment popup");
        m_PopupAtView.setSelected(m_At);
        m_PopupAtView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the tan editor with the FROM_COIN extra and leaves this activity in place.
     */
    private void redirectToEditTanScreen()
    {
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
        Intent intent = new Intent(this, EditTanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FROM_COIN", true);
        startActivity(intent);
    }

    /**
     * Opens the experience questions with the FROM_PLANNING extra. The swipe direction is set
     * first, as for the other forward navigations.
     */
    private void redirectToExperienceScreen()
    {
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
        Intent intent = new Intent(this, ExperienceQuestionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FROM_PLANNING", true);
        startActivity(intent);
    }

    /**
     * Creates a presenter only when none exists: it asks the application to connect the device
     * services, builds the presenter with this activity as both views, and empties the watch
     * readings. Calling it while a presenter exists does nothing.
     */
    private void initializePresenter()
    {
        if (m_Presenter == null)
        {
            DorsalorApplication.connect(getBaseContext());
            m_Presenter = new CoinPresenter(getBaseContext(), this, this);
            m_Watch.setReadings(new ArrayList<>());
        }
    }

    /**
     * Events that carry USER_UUID are applied only when they match m_Info.UserUUID, and they are
     * ignored until the first updateUI. The firmware update and no-Bluetooth events apply whatever
     * user is selected. The equals calls need the USER_UUID extra to be present.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("SUNSENSE_PRO_STATE"))
            {
                // The state defaults to 0 when the extra is missing. The tab bar always gets the
                // raw state. The watch shows disconnected for 0, 1 or 3 and connected for 2; any
                // other value only changes the tab bar.
                int state = intent.getIntExtra("STATE", 0);
                String userUuid = intent.getStringExtra("USER_UUID");

                if(m_Info != null && userUuid.equals(m_Info.UserUUID))
                {
                    m_TabBar.setState(state);

                    if (state == 0 || state == 1 || state == 3)
                    {
                        m_Watch.setConnected(false);
                        m_Watch.invalidate();
                    }
                    else if(state == 2)
                    {
                        m_Watch.setConnected(true);
                        m_Watch.invalidate();
                    }
                }
            }
            else if(intent.getAction().equals("SUNSENSE_PRO_UPDATE"))
            {
                // Shows the firmware prompt whenever any service reports an update, whichever user
                // it belongs to.
                m_PopupFirmwareView.setVisibility(View.VISIBLE);
            }
            else if(intent.getAction().equals("SUNSENSE_PRO_READINGS"))
            {
                String userUuid = intent.getStringExtra("USER_UUID");

                if(m_Info != null && userUuid.equals(m_Info.UserUUID))
                {
                    // Readings arrive as a parcelable list, and receiving them also marks the
                    // watch as connected.
                    ArrayList readings = intent.getParcelableArrayListExtra("READINGS");
                    m_Watch.setConnected(true);
                    m_Watch.setReadings(readings);
                    m_Watch.invalidate();
                }
            }
            else if(intent.getAction().equals("SUNSENSE_PRO_NO_BLUETOOTH"))
            {
                // Resets the tab bar to state 0 and the watch to disconnected whichever user is
                // selected, and shows a short toast.
                m_TabBar.setState(0);
                m_TabBar.invalidate();
                m_Watch.setConnected(false);
                m_Watch.invalidate();
                showToast("Please enable Bluetooth", Toast.LENGTH_SHORT);
            }
            else if(intent.getAction().equals("SUNSENSE_PRO_FAILED_TO_WRITE_MAX_DOSE"))
            {
                String userUuid = intent.getStringExtra("USER_UUID");

                if(m_Info != null && userUuid.equals(m_Info.UserUUID))
                {
                    // showWarning shows its dialog at most once until the SPF OK handler clears
                    // the flag.
                    showWarning();
                }
            }
            else if(intent.getAction().equals("SUNSENSE_PRO_CURRENT_UVI"))
            {
                // UVI and dose default to 0 when missing. The factor for the alert check is the
                // first product value for the account SPF, or 1 with noSpf forced true when there
                // is none; for example, products [20] give 20.
                double uvi = intent.getDoubleExtra("UVI", 0);
                double dose =  intent.getDoubleExtra("DOSE", 0);
                String userUuid = intent.getStringExtra("USER_UUID");

                if(m_Info != null)
                {
                    UserData currentUser = m_Info.Account.getUser(userUuid);
                    ArrayList<Integer> SPFS = UVDataManager.getSPFProducts(getBaseContext(), m_Info.Account.SPF);
                    float spfNumber = 1;
                    boolean noSpf = m_Info.NoSPF;

                    if(!noSpf)
                    {
                        if(SPFS.size() > 0)
                        {
                            spfNumber = SPFS.get(0);
                        }
                        else
                        {
                            noSpf = true;
                        }
                    }

                    if (userUuid.equals(m_Info.UserUUID))
                    {
                        Utils.log("Current uvi " + uvi);
                        m_TabBar.setUVValue(uvi);
                        m_Watch.setAccumulatedDose(dose);
                        // A live value forces the tab bar to state 2, the state the STATE branch
                        // treats as connected.
                        m_TabBar.setState(2);
                        m_Watch.setConnected(true);
                        m_Watch.invalidate();
                    }

                    // The dose check runs for any account user with DeviceDoseAlert set, not only
                    // the displayed one. currentUser is null when the UUID is not in the account,
                    // and then the check is skipped.
                    if(currentUser != null && currentUser.DeviceDoseAlert)
                    {
                        DorsalorAlarms.checkIfDoseExceeded(CoinActivity.this, (float) dose, currentUser, spfNumber, noSpf, false);
                    }
                }
            }
        }
    };

    /**
     * When the stored policy version exceeds the accepted one, the policy screen opens and the
     * receiver, presenter and resume are skipped. Both values default to 0, so with nothing stored
     * the normal path runs. initAd runs in both cases.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
        int policyVersion = preferences.getInt(GlobalConstants.PREF_KEY_PRIVACY_POLICY_VERSION, 0);
        int policyVersionAccepeted = preferences.getInt(GlobalConstants.PREF_KEY_PRIVACY_POLICY_VERSION_USER, 0);

        if (policyVersion > policyVersionAccepeted)
        {
            Intent intent = new Intent(getBaseContext(), InfoActivity.class);
            intent.putExtra("HEADER", "");
            intent.putExtra("TITLE_HEADER", getString(R.string.text_privacy_policy_header));
            intent.putExtra("TEXT", Utils.readRawFile(getBaseContext(), R.raw.privacy_policy_sunsense_en));
            intent.putExtra("ANALYTICS_TITLE", "PRIVACY_POLICY");
            // Passes this activity's canonical class name and the flags InfoActivity reads for its
            // header and buttons.
            intent.putExtra("CLASS", getClass().getCanonicalName());
            intent.putExtra("HIDE_SUB_HEADER", true);
            intent.putExtra("SHOW_OK_BUTTON", true);
            intent.putExtra("GO_BACK_BUTTON", true);
            startActivity(intent);
        }
        else
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SUNSENSE_PRO_STATE");
            intentFilter.addAction("SUNSENSE_PRO_READINGS");
            intentFilter.addAction("SUNSENSE_PRO_CURRENT_UVI");
            intentFilter.addAction("SUNSENSE_PRO_NO_BLUETOOTH");
            intentFilter.addAction("SUNSENSE_PRO_FAILED_TO_WRITE_MAX_DOSE");
            intentFilter.addAction("SUNSENSE_PRO_UPDATE");

            // The flag-taking registerReceiver overload exists from API 33. RECEIVER_NOT_EXPORTED
            // limits delivery to broadcasts sent from within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(m_Receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                registerReceiver(m_Receiver, intentFilter);
            }
            // The presenter is created if needed only after the receiver is registered, and is
            // then resumed to load data for updateUI.
            initializePresenter();
            m_Presenter.resume();
        }

        initAd("Coin");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The presenter may be null if onResume took the privacy policy branch before one was ever
        // created.
        if(m_Presenter != null)
        {
            m_Presenter.destroy();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Intervals are saved first, then the presenter pauses and the receiver is unregistered.
        saveIntervals();

        if(m_Presenter != null)
        {
            m_Presenter.pause();
        }

        // unregisterReceiver throws when the receiver is not registered, as after the privacy
        // policy branch of onResume, so the exception is swallowed.
        try { unregisterReceiver(m_Receiver); } catch (Exception ex) {}
    }

    /**
     * Persists the watch intervals through the presenter only after a user edit, and always
     * refreshes the saved notifications, even when nothing was edited. A presenter must exist
     * whenever the watch has been touched.
     */
    private void saveIntervals()
    {
        if(m_UserHasTouchedTheWatch)
        {
            m_Presenter.saveIntervals(m_Watch.getIntervals());
        }
        DorsalorAlarms.saveSunSenseNotifications(getBaseContext());
    }

    @Override
    public void showPopUpCommingSoon()
    {
        m_PopupSoonView.setVisibility(View.VISIBLE);        
    }

    @Override
    public void finishActivity()
    {
        finish();
    }

    @Override
    public void showNoWeatherConsent()
    {
        showNoWeatherConsentDialog("Coin");
    }

    @Override
    public void ShowDataLoadingMessage()
    {
        showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
    }

    /**
     * Takes no action for this callback.
     */
    @Override
    public void NewDataReady(UVDataInfo info)
    {
        
    }

    @Override
    public void HideDataLoadingMessage()
    {
        hideProgress();
    }

    @Override
    public void ShowFailedToDownloadDataMessage()
    {
        // Posts the dialog creation to the UI thread, so this callback works whichever thread
        // calls it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                makeFailedToDownloadDialog();
            }
        });
    }

    /**
     * Cancel falls back to UV data already stored in the database. Retry dismisses the dialog and
     * asks the presenter to download the data again.
     */
    private void makeFailedToDownloadDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(CoinActivity.this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.data_download_error));
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                m_Presenter.loadUvDataFromDatabase();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                m_Presenter.loadUvData();
            }
        });
        builder.create().show();
    }

    @Override
    public void ShowDataInvalidMessage(String errorMessage)
    {
        // Offers the same choices as the download failure dialog but shows the presenter's
        // message. It is built on the calling thread, so it must be called on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(CoinActivity.this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(errorMessage);
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                m_Presenter.loadUvDataFromDatabase();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                m_Presenter.loadUvData();
            }
        });
        builder.create().show();
    }

    @Override
    public void ShowNoLocationAvailableMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(CoinActivity.this);
        builder.setTitle(getString(R.string.app_name));
        // Every "X" in the location hint is replaced with the app name before it is shown.
        builder.setMessage(getString(R.string.text_planning_location_hit).replace("X", getString(R.string.app_name)));
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void ClearClock()
    {
        Utils.log("CLEAR CLOCK");
    }

    @Override
    public void SetAlgorithmDay()
    {

    }

    /**
     * Clears UVDataManager's caches and stores the new info. If a newer app version is known and
     * not postponed today, only the update popup is shown and nothing else is refreshed. Otherwise
     * it resolves the selected user, syncs the setting fields and labels, may redirect to intro or
     * consent, then sets up the watch's account, readings, UV data and intervals, and redraws.
     */
    @Override
    public void updateUI(CoinInfo info)
    {
        UVDataManager.clearSEDoseCache();
        UVDataManager.resetLevels();
        m_Info = info;

        m_UserView.setUserViewType(UserView.USER_VIEW_TYPE_COIN);
        m_UserView.update();
        UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
        String version = preferences.getString(GlobalConstants.PREF_KEY_APP_VERSION_POSTPONE, "");
        // The remote version defaults to the installed version code, so with no stored value the
        // check fails. For example, installed 41, stored 42 and no postponement today show the
        // popup and skip the rest of the refresh.
        int appVersion = preferences.getInt(GlobalConstants.PREF_KEY_APP_VERSION_ANDROID, Utils.getAppVersionCode(getBaseContext()));
        int currentVersion = Utils.getAppVersionCode(getBaseContext());

        Utils.log("LOCAL " + currentVersion + " REMOTE " + appVersion);

        if(appVersion > currentVersion && !version.equals(Utils.getCurrentDate()))
        {
            m_PopupAppVersionView.setVisibility(View.VISIBLE);
        }
        else
        {
            String currentUserUuid = preferences.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
            ArrayList<UserData> users = new ArrayList<>();
            UserData selectedUser = null;

            // Copies the account users and finds the one matching the stored UUID. If none
            // matches, including an empty stored value, the first user is selected and its UUID
            // written back. The account needs at least one user.
            for(UserData user : m_Info.Account.Users)
            {
                users.add(user);

                if(user.UserUuid.equals(currentUserUuid))
                {
                    selectedUser = user;
                }
            }

            if(selectedUser == null)
            {
                preferences.putString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, users.get(0).UserUuid);
                selectedUser = m_Info.Account.Users.get(0);
            }

            m_UserView.setUsers(users);
            m_UserView.setUserIndex(m_Info.Account.getUserIndex(selectedUser.UserUuid));
            m_UserView.update();
            // The tab bar gets the selected user's device type, with the second flag true only for
            // type 2, as in the user switch listener.
            m_TabBar.updateCoinType(selectedUser.DeviceType, selectedUser.DeviceType == 2, false);
            m_UvType = m_Info.PreferedUVType.getValue();
            m_At = m_Info.Environment;
            // Only the first SPF product is kept, so [a, b, c] becomes [a] and the SPF popup
            // preselects just that value.
            m_SPFS = UVDataManager.getSPFProducts(getBaseContext(), m_Info.Account.SPF);
            
            if(m_SPFS.size() > 1)
            {
                int spf = m_SPFS.get(0);
                m_SPFS.clear();
                m_SPFS.add(spf);
            }

            // The watch gets the sky type and a reflection factor looked up for the environment.
            // The button and bubbles are refreshed from the same info.
            m_Watch.setUVType(m_Info.PreferedUVType.getValue());
            m_Watch.setReflectionFactor(UVDataManager.getReflectionFactor(getBaseContext(), m_Info.Environment));
            setSPFNumber(m_Info.NoSPF, m_Info.Account);
            setUvTypeTxt(m_Info.PreferedUVType.getValue());
            setAtText(m_Info.Environment);
            setTanLevelTxt(selectedUser);

            // Intro takes priority over consent. Both start a screen and finish this activity, but
            // the rest of this method still runs.
            if (m_Info.ShowIntro)
            {
                m_Presenter.didShowIntro();
                Intent intent = new Intent(getBaseContext(), IntroActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else if (m_Info.ShowConsent)
            {
                Intent intent = new Intent(getBaseContext(), ConsentActivity.class);
                intent.putExtra("FROM", "Coin");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            // The store popup is shown only for device type 0 and hidden for any other type.
            if(selectedUser.DeviceType == 0)
            {
                m_PopupStore.setVisibility(View.VISIBLE);
            }
            else
            {
                m_PopupStore.setVisibility(View.GONE);
            }
            
            m_Watch.setAccount(m_Info.Account, selectedUser, m_Info.NoSPF);

            // Device types 0 and 2 hide the UV indicator and use the stored readings from the
            // info. Any other type shows the indicator and gets an empty readings list.
            if(selectedUser.DeviceType == 0 || selectedUser.DeviceType == 2)
            {
                m_UVIndicator.setVisibility(View.GONE);
                m_Watch.setReadings(m_Info.Readings);
            }
            else
            {
                m_UVIndicator.setVisibility(View.VISIBLE);
                m_Watch.setReadings(new ArrayList<>());
            }
            
            // Joins city and country with ", ", skipping blank parts. For example, a blank city
            // and a country "Y" give "Y". Both fields must be non-null.
            if(m_Info.UVDataInfo != null)
            {
                String add = "";

                if(!m_Info.UVDataInfo.LocationCity.trim().equals(""))
                {
                    add = add + m_Info.UVDataInfo.LocationCity;
                }

                if(!m_Info.UVDataInfo.LocationCountry.trim().equals(""))
                {
                    if(!add.trim().equals(""))
                    {
                        add += ", ";
                    }

                    add = add +  m_Info.UVDataInfo.LocationCountry;
                }

                m_BubbleLocation.setText(add);
            }
            else
            {
                Utils.log("No uv data");
            }

            // Without UV data the watch and indicator are hidden and the location bubble shows the
            // no-location text.
            if(m_Info.UVDataInfo != null)
            {
                m_Watch.setVisibility(View.VISIBLE);
                m_UVIndicator.setUVMax(m_Info.UVDataInfo.getMaxUV(m_UvType));
                m_Watch.setUVData(m_Info.UVDataInfo, m_Info.UVDataInfo.Data15);
            }
            else
            {
                m_Watch.setVisibility(View.GONE);
                m_UVIndicator.setVisibility(View.GONE);
                m_BubbleLocation.setText(getString(R.string.text_no_location));
            }
            
            // The intervals are always cleared. Stored ones are restored only when there are some
            // and the device type is 1; otherwise a default plan starts from now, and it is saved
            // only if the user has already edited the watch.
            m_Watch.setTime(Calendar.getInstance());
            m_Watch.clearIntervals();
            
            if(m_Info.Intervals.size() > 0 && selectedUser.DeviceType == 1)
            {
                Utils.log("load intervals");
                
                for(IInterval interval : m_Info.Intervals)
                {
                    m_Watch.addInterval(interval.getStart(), interval.getStop(), interval.getShadowStart(), interval.getShadowStop(), interval.getUserUUID());
                }
            }
            else
            {
                Utils.log("init watch");
                m_Watch.initWatchWithTimeInTheSunWithFromNow();
            }
            
            m_Watch.redrawAll();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes this activity directly instead of using the default handling.
        finish();
    }
    
    /**
     * Shows "NO" when noSpf is set or the account SPF maps to no products; otherwise it shows the
     * first product value as text.
     */
    private void setSPFNumber(boolean noSpf, AccountData account)
    {
        String spf = "NO";

        if(!noSpf)
        {
            ArrayList SPFS = UVDataManager.getSPFProducts(getBaseContext(), account.SPF);

            if(SPFS.size() > 0)
            {
                spf = "" + SPFS.get(0);
            }
        }
        
        m_ButtonSpf.setText(spf);
    }
    
    private void setUvTypeTxt(int uvType)
    {
        if(uvType == GlobalConstants.UV_TYPE_CLEAR_SKY)
        {
            m_ImageUVType.setImageResource(R.drawable.icon_uv_clear);
            m_BubbleUVType.setText(getString(R.string.text_planning_uv_clear));
        }
        else
        {
            m_ImageUVType.setImageResource(R.drawable.icon_uv_clouded);
            m_BubbleUVType.setText(getString(R.string.text_planning_uv_clouded));
        }
    }
    
    /**
     * Tan levels 0 and 1 have their own labels; any other value shows the deep tan text.
     */
    private void setTanLevelTxt(UserData user)
    {
        if(user.TanLevel == 0)
        {
            m_BubbleTan.setText(getString(R.string.text_unexposed));
        }
        else if (user.TanLevel == 1)
        {
            m_BubbleTan.setText(getString(R.string.text_slight_tan));
        }
        else
        {
            m_BubbleTan.setText(getString(R.string.text_deep_tan));
        }
    }
    
    /**
     * Only the four reflection constants change the icon and bubble; any other value leaves the
     * previous ones in place.
     */
    private void setAtText(int at)
    {
        if(at == GlobalConstants.REFLECTION_TYPE_LAND)
        {
            m_ImageAt.setImageResource(R.drawable.icon_at_land);
            m_BubbleAt.setText(getString(R.string.text_environment_land));
        }
        else if(at == GlobalConstants.REFLECTION_TYPE_BEACH)
        {
            m_ImageAt.setImageResource(R.drawable.icon_at_beach);
            m_BubbleAt.setText(getString(R.string.text_environment_beach));
        }
        else if(at == GlobalConstants.REFLECTION_TYPE_SEA)
        {
            m_ImageAt.setImageResource(R.drawable.icon_at_water);
            m_BubbleAt.setText(getString(R.string.text_environment_water));
        }
        else if(at == GlobalConstants.REFLECTION_TYPE_SNOW)
        {
            m_ImageAt.setImageResource(R.drawable.icon_at_snow);
            m_BubbleAt.setText(getString(R.string.text_environment_snow));
        }
    }
    
    /**
     * The once flag is set before the dialog is built, so repeated failure broadcasts show only
     * one dialog until the SPF OK handler clears the flag.
     */
    private void showWarning()
    {
        UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
        boolean shown = preferences.getBoolean(GlobalConstants.PREF_KEY_WARNING_ONCE, false);

        if(!shown)
        {
            preferences.putBoolean(GlobalConstants.PREF_KEY_WARNING_ONCE, true);
            AlertDialog.Builder builder = new AlertDialog.Builder(CoinActivity.this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage("Failed to change daily max dose on your SunSense Pro unit. Please place your unit closer to your device.");
            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
