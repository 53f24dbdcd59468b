/*
 * Shows a planning clock for one user's day of sun exposure, and lets the user change the day,
 * environment, sky type, sunscreen and exposure intervals. Each onResume creates the presenters
 * and registers the download receiver before calling loadData. loadData resolves the account, the
 * user, the planned day and the saved settings from preferences, then asks PydPresenter to load UV
 * data. The results come back through view callbacks such as NewDataReady and ClearClock. These
 * store the data and post a message to WatchHandler, which pushes everything into the watch and
 * the labels. Each edit follows the same cycle: copyData persists the settings and intervals, then
 * loadData rebuilds the screen from storage. The shared flag m_UserHasTouchedTheWatch decides
 * whether saved intervals are drawn and stored, or whether the watch lays out a fresh default day.
 */
package com.dallero.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.coin.Interval;
import com.dallero.data.entity.program.ProgramData;
import com.dallero.data.entity.uv.SPF;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.IntervalRepository;
import com.dallero.data.repository.UvRepository;
import com.dallero.domain.services.alarm.DorsalorAlarms;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.presenter.common.IProgramUIView;
import com.dallero.presenter.common.ProgramUIPresenter;
import com.dallero.presenter.pyd.IPydView;
import com.dallero.presenter.pyd.PydPresenter;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.BubbleView;
import com.dallero.view.IBottomMenuContainer;
import com.dallero.view.OnBadCalculationListener;
import com.dallero.view.OnCircleHitListener;
import com.dallero.view.OnCircleUpdateListener;
import com.dallero.view.OnUserUpdateListener;
import com.dallero.view.PlanYourDayWatch;
import com.dallero.view.PopupAtView;
import com.dallero.view.PopupBurnView;
import com.dallero.view.PopupDateView;
import com.dallero.view.PopupSPFRiemannView;
import com.dallero.view.PopupSPFView;
import com.dallero.view.PopupSoonView;
import com.dallero.view.PopupUVView;
import com.dallero.view.DorsalorHeaderView;
import com.dallero.view.DorsalorTabBarView;
import com.dallero.view.UserView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The overridden callbacks near the end of the class are how the two presenters created in
 * initializePresenter talk back to this screen.
 */
public class PlanningActivity extends BaseActivity implements IBottomMenuContainer, IPydView, IProgramUIView
{
	private EditText m_EditDebug;
	private RelativeLayout m_LayoutTop;
	private RelativeLayout m_LayoutDebug;
	private RelativeLayout m_PageLayout;
	private RelativeLayout m_LayoutCircle;
	private RelativeLayout m_LayoutContent;
	private ImageView m_ImageLocation;
	private TextView m_ImageDay;
	private ImageView m_ImageAt;
	private ImageView m_ImagePowered;
	private ImageView m_ImageUVType;
	private Button m_ButtonDebugShow;
	private Button m_ButtonDebugHide;
	private ImageView m_ImageAdd;
	private ImageView m_ImageMinus;
	private BubbleView m_BubbleLocation;
	private BubbleView m_BubbleExperience;
	private BubbleView m_BubbleTan;
	private BubbleView m_BubbleAt;
	private BubbleView m_BubbleUVType;
	private TextView m_ScreenInfo;
	private ImageView m_ImageExperience;
	private ImageView m_ImageTan;
	private TextView m_TextInformation;
	private DorsalorHeaderView m_DorsalorHeaderView;
	private DorsalorTabBarView m_TabBar;
	private UserView m_UserView;
	private PopupAtView m_PopupAtView;
	private PopupUVView m_PopupUVView;
	private PopupDateView m_PopupDateView;
	private PopupSPFView m_PopupSPFView;
	private PopupSPFRiemannView m_PopupSPFRiemannView;
	private PopupSoonView m_PopupSoonView;
	private PopupBurnView m_PopupBurnView;
	private PlanYourDayWatch m_PlanYourDayWatch;
	/**
	 * Date string of the day being planned. It is compared by string equality with
	 * Utils.getCurrentDate() and Utils.getTomorrow(), so it must share their format. It is also
	 * the key under which intervals are stored and loaded.
	 */
	private String m_AlgorithmDay = "";
	/**
	 * One of the REFLECTION_TYPE_* values handled in updateButtons. copyData stores it under
	 * PREF_KEY_PLAN_ENVIRONMENT, and it drives both the reflection factor and the diffuse factor
	 * given to the watch.
	 */
	private int m_AlgorithmAt = 0;
	/**
	 * updateButtons shows the clear-sky icon only for UV_TYPE_CLEAR_SKY; every other value is
	 * drawn as clouded.
	 */
	private int m_AlgorithmUVType = GlobalConstants.UV_TYPE_CLOUDS;
	/**
	 * Copy of PREF_KEY_NO_SPF, refreshed on each loadData and passed to the watch by WatchHandler.
	 */
	private boolean m_NoSPF = false;
	/**
	 * When true, updateDebugUI leaves the information text as it is instead of taking the watch's
	 * info text.
	 */
	private boolean m_DataIsTooOld = false;
	private UserData m_User;
	private AccountData m_Account;
	/**
	 * Replaced as a whole, never edited in place, by NewDataReady and ClearClock, then handed to
	 * the watch together with m_Info.
	 */
	private ArrayList<UVData> m_UVData15Minutes = new ArrayList<>();
	/**
	 * Null means there is nothing to draw. WatchHandler then hides the watch and the add and minus
	 * buttons and shows the no-location text.
	 */
	private UVDataInfo m_Info;
	private AlertDialog m_Dialog;
	/**
	 * Intervals read from storage for m_AlgorithmDay in NewDataReady. They are drawn only when
	 * m_UserHasTouchedTheWatch is true.
	 */
	private ArrayList<Interval> m_Intervals = new ArrayList<>();
	private UtilsSharedPreferences m_Pref;
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity. It runs both the refresh messages and the delayed m_RunSaveNotifications.
	 */
	private WatchHandler m_Handler = new WatchHandler();
	/**
	 * True once the user has shaped the intervals: by a touch, by add or minus, or because saved
	 * intervals exist for the day. copyData stores intervals only while this is true. WatchHandler
	 * replays saved intervals when it is true and starts a default day when it is false.
	 */
	private boolean m_UserHasTouchedTheWatch = false;
	/**
	 * Set by showSunburnDialog. When true, the next WatchHandler refresh shows the burn popup for
	 * m_ShowPopupBurnUser and m_ShowPopupBurnDate.
	 */
	private boolean m_ShowPopupBurn =false;
	private UserData m_ShowPopupBurnUser = null;
	/**
	 * Together with the user's UUID, this forms the per-user, per-day "DID_ANWSER_" preference key
	 * that records an answer to the burn question.
	 */
	private String m_ShowPopupBurnDate = "";
	private PydPresenter m_PydPresenter;
	private ProgramUIPresenter m_ProgramUIPresenter;
	/**
	 * Canonical class name, passed as the "CLASS" extra when the forecast screen is opened.
	 */
	private String m_Class = "";

	/**
	 * Ignores the message contents. Every message, whatever its what value, rebuilds the user
	 * strip, the watch, the location bubble, the debug text and the buttons from the activity's
	 * current fields.
	 */
	private class WatchHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Reads m_Account and m_User, so a message must only arrive after loadData has set
			// both.
			m_UserView.setUserViewType(UserView.USER_VIEW_TYPE_PYD);
			m_UserView.setUsers(m_Account.Users);
			m_UserView.setUserIndex(m_Account.getUserIndex(m_User.UserUuid));
			m_UserView.update();

			m_PlanYourDayWatch.setTime(Calendar.getInstance());
			m_PlanYourDayWatch.setUVType(m_AlgorithmUVType);
			// Both the reflection factor and the diffuse factor are derived from the same
			// environment type.
			m_PlanYourDayWatch.setReflectionFactor(UVDataManager.getReflectionFactor(getBaseContext(), m_AlgorithmAt));
			m_PlanYourDayWatch.setDiffuseFactor(UVDataManager.getDiffuseFactor(getBaseContext(), m_AlgorithmAt));
			m_PlanYourDayWatch.setAccount(m_Account, m_User);
			m_PlanYourDayWatch.setNoSPF(m_NoSPF);

			// Builds "City, Country" from the parts that are not blank. For example, city "X" with
			// country "Y" gives "X, Y"; a blank city with country "Y" gives "Y"; both blank gives
			// "".
			String cityAndCountry = "";
			if(m_Info != null)
			{
				if(!m_Info.LocationCity.trim().equals("")) cityAndCountry = "" + m_Info.LocationCity;
				if(!m_Info.LocationCountry.trim().equals(""))
				{
					// Adds the separator only when a city was already written, so a lone country
					// gets no leading comma.
					if(!cityAndCountry.trim().equals("")) cityAndCountry = cityAndCountry + ", ";
					cityAndCountry = cityAndCountry + m_Info.LocationCountry;
				}

				m_PlanYourDayWatch.setVisibility(View.VISIBLE);
				m_ImageAdd.setVisibility(View.VISIBLE);
				m_ImageMinus.setVisibility(View.VISIBLE);
				m_PlanYourDayWatch.setUVData(m_Info, m_UVData15Minutes);
				// The watch is cleared before intervals are added again, so repeated refreshes do
				// not pile up duplicate intervals.
				m_PlanYourDayWatch.clearIntervals();
				// With an untouched watch, the view lays out a new default day. When the planned
				// day is tomorrow, the start is set to 08:00 of that day; for today it is null.
				// For example, if tomorrow is D, the start is "D 08:00:00".
				if(!m_UserHasTouchedTheWatch)
				{
					String startTomorrow = null;
					if(m_AlgorithmDay.equals(Utils.getTomorrow())) startTomorrow = Utils.getTomorrow() + " 08:00:00";
					m_PlanYourDayWatch.setStartNewDay(true, startTomorrow);
				}
				else
				{
					// A touched watch keeps its layout: no new default day is made, and the
					// intervals saved for the day are replayed in order, with 0 for the last two
					// arguments.
					m_PlanYourDayWatch.setStartNewDay(false, null);

					for(Interval interval : m_Intervals)
					{
						Utils.log("PLA LOAD " + interval.Start + " - " + interval.Stop + " - " + m_AlgorithmDay);
						m_PlanYourDayWatch.addInterval(interval.Start, interval.Stop, 0, 0);
					}
				}
				m_PlanYourDayWatch.redrawAll();
			}
			else
			{
				// Without data, the add and minus buttons are hidden as well, so the user cannot
				// edit intervals.
				cityAndCountry = getString(R.string.text_no_location);
				m_PlanYourDayWatch.setVisibility(View.GONE);
				m_ImageAdd.setVisibility(View.GONE);
				m_ImageMinus.setVisibility(View.GONE);
			}
			m_BubbleLocation.setText(cityAndCountry);

			updateDebugUI();
			updateButtons();

			// The burn popup is evaluated after the refresh, using the flag that showSunburnDialog
			// set just before the message was posted.
			if(m_ShowPopupBurn) showPopupBurnView();
			else m_PopupBurnView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planning);
		initLayout("PlanningActivity", this);
		getHeader().setTitle(getString(R.string.text_planning_activity_header));

		m_Class = this.getClass().getCanonicalName();
		m_Pref = new UtilsSharedPreferences(getBaseContext());
		// loadUser calls logOut when no account is stored. The isFinishing check then skips all
		// the view setup below.
		loadUser();
		if(isFinishing()) return;

		m_LayoutDebug = (RelativeLayout)findViewById(R.id.layout_debug_info);
		m_ButtonDebugHide = (Button)findViewById(R.id.button_debug_hide);
		m_ButtonDebugShow = (Button)findViewById(R.id.button_debug_show);
		m_EditDebug = (EditText)findViewById(R.id.edit_debug);

		m_LayoutTop = (RelativeLayout)findViewById(R.id.layout_info_top);
		m_PageLayout = (RelativeLayout)findViewById(R.id.layout_page);
		m_LayoutCircle = (RelativeLayout)findViewById(R.id.layout_circle);
		m_LayoutContent = (RelativeLayout)findViewById(R.id.layout_content);
		m_DorsalorHeaderView = (DorsalorHeaderView)findViewById(R.id.layout_header);
		m_TabBar = (DorsalorTabBarView)findViewById(R.id.layout_tab);
		// Marks the plan-your-day tab as the current one in the bottom bar.
		m_TabBar.init(this, DorsalorTabBarView.CurrentActivity.planYourDay, true, false);
		m_UserView = (UserView)findViewById(R.id.layout_users);

		m_PopupAtView = (PopupAtView)findViewById(R.id.popup_at);
		m_PopupUVView = (PopupUVView)findViewById(R.id.popup_uv);
		m_PopupDateView = (PopupDateView)findViewById(R.id.popup_date);
		m_PopupSPFView = (PopupSPFView)findViewById(R.id.popup_spf);
		m_PopupSPFRiemannView = (PopupSPFRiemannView)findViewById(R.id.popup_spf_riemann);
		m_PopupSoonView = (PopupSoonView)findViewById(R.id.popup_soon);
		m_PopupBurnView = (PopupBurnView)findViewById(R.id.popup_burn);
		m_ImagePowered = (ImageView)findViewById(R.id.image_powered_by);
		m_ImageLocation = (ImageView)findViewById(R.id.image_location);
		m_ImageUVType = (ImageView)findViewById(R.id.image_uv);
		m_ImageAt = (ImageView)findViewById(R.id.image_at);
		m_ImageDay = (TextView)findViewById(R.id.image_day);
		m_ScreenInfo = (TextView)findViewById(R.id.screen_info);
		m_ImageExperience = (ImageView)findViewById(R.id.image_experience);
		m_ImageTan = (ImageView)findViewById(R.id.image_tan);
		m_TextInformation = (TextView)findViewById(R.id.text_information);
		m_BubbleLocation = (BubbleView)findViewById(R.id.bubble_location);
		m_BubbleUVType = (BubbleView)findViewById(R.id.bubble_uv_type);
		m_BubbleExperience = (BubbleView)findViewById(R.id.bubble_experience);
		m_BubbleTan = (BubbleView)findViewById(R.id.bubble_tan);
		m_BubbleAt = (BubbleView)findViewById(R.id.bubble_at);
		m_ImageAdd = (ImageView)findViewById(R.id.image_add);
		m_ImageMinus = (ImageView)findViewById(R.id.image_minus);
		m_PlanYourDayWatch = (PlanYourDayWatch)findViewById(R.id.circle_view);

		m_ImageTan.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				redirectToEditTanScreen();
			}
		});

		m_ButtonDebugShow.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				m_LayoutDebug.setVisibility(View.VISIBLE);
			}
		});

		m_ButtonDebugHide.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				m_LayoutDebug.setVisibility(View.GONE);
			}
		});

		// When a user is switched, copyData saves the current watch before the selected UUID
		// changes. loadData then rebuilds the screen for the newly selected user.
		m_UserView.setOnUserUpdateListener(new OnUserUpdateListener()
		{
			@Override
			public void update(UserData selectedUser)
			{
				copyData();
				m_Pref.putString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, selectedUser.UserUuid);
				m_TabBar.updateCoinType(selectedUser.DeviceType, false, true);
				loadData();
				refreshCurrentUserMenuData(selectedUser);
			}
		});

		// "No" on the burn question records the don't-ask choice and the answered flag for that
		// user and day, then checks again. If another user is still unanswered, loadData leads to
		// a refresh that shows the popup for that user; otherwise the popup closes.
		m_PopupBurnView.setOnNoClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DorsalorApplication.logEvent("PopupBurn", "No");
				boolean dontShow = m_PopupBurnView.getDontAsk();
				m_Pref.putBoolean(GlobalConstants.PREF_KEY_DONT_SHOW_BURN_DIALOG, dontShow);
				// For a user with UUID U and a date D, the key is "DID_ANWSER_U_D". It is the same
				// key that showSunburnDialog checks.
				m_Pref.putBoolean("DID_ANWSER_" + m_ShowPopupBurnUser.UserUuid + "_" + m_ShowPopupBurnDate, true);
				showSunburnDialog();
				if(m_ShowPopupBurn) loadData();
				else m_PopupBurnView.setVisibility(View.GONE);
			}
		});

		// "Yes" records the answer in the same way. It then makes the asked user the global
		// current user, so the sensitivity screen edits that user and not the one on the watch.
		m_PopupBurnView.setOnYesClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DorsalorApplication.logEvent("PopupBurn", "Yes");
				m_PopupBurnView.setVisibility(View.GONE);
				boolean dontShow = m_PopupBurnView.getDontAsk();
				m_Pref.putBoolean(GlobalConstants.PREF_KEY_DONT_SHOW_BURN_DIALOG, dontShow);
				m_Pref.putBoolean("DID_ANWSER_" + m_ShowPopupBurnUser.UserUuid + "_" + m_ShowPopupBurnDate, true);
				DorsalorApplication.CurrentUser = m_ShowPopupBurnUser;
				Intent intent = new Intent(view.getContext(), EditSensitivityActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("FROM_PLANNING", true);
				startActivity(intent);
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

		// loadData reads the environment back from preferences. copyData must therefore store the
		// new value first, or the choice would be overwritten by the old stored one. The levels
		// and the dose cache are cleared because the reflection factors change.
		m_PopupAtView.setOnOKClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_AlgorithmAt = m_PopupAtView.getReflectionType();
				DorsalorApplication.logEvent("PopupEnvironment", "OK", "" + m_AlgorithmAt);
				m_PopupAtView.setVisibility(View.GONE);

				UVDataManager.resetLevels();
				UVDataManager.clearSEDoseCache();
				copyData();
				DorsalorAlarms.saveNotifications(getBaseContext());
				loadData();
			}
		});

		m_ImageAt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showPopupAtView();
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

		m_ImageUVType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showPopupUVView();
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

		// The same store-then-reload order as the environment popup: copyData persists the new UV
		// type before loadData reads it back and notifications are rescheduled.
		m_PopupUVView.setOnOKClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_PopupUVView.setVisibility(View.GONE);
				m_AlgorithmUVType = m_PopupUVView.getUVType();
				DorsalorApplication.logEvent("PopupUV", "OK", "" + m_AlgorithmUVType);

				UVDataManager.resetLevels();
				copyData();
				DorsalorAlarms.saveNotifications(getBaseContext());
				loadData();
			}
		});

		// Opens the forecast screen and passes this class's name as "CLASS".
		m_PopupUVView.setOnForecastClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DorsalorApplication.logEvent("PopupUV", "Show Forecast");
				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
				Intent intent = new Intent(view.getContext(), UvIndexActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("CLASS", m_Class);
				startActivity(intent);
			}
		});

		m_PopupDateView.setOnCancelClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DorsalorApplication.logEvent("PopupDateView", "Cancel");
				m_PopupDateView.setVisibility(View.GONE);
			}
		});

		// copyData runs before m_AlgorithmDay changes, so the current intervals are saved under
		// the old day. The new day goes to preferences for loadData, which still falls back to
		// today if the chosen day has no UV data.
		m_PopupDateView.setOnOKClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DorsalorApplication.logEvent("PopupDateView", "Apply");

				m_PopupDateView.setVisibility(View.GONE);
				copyData();
				m_AlgorithmDay = m_PopupDateView.getSelectedDate();
				DorsalorApplication.logEvent("Action", "Change Day");
				m_Pref.putString(GlobalConstants.PREF_KEY_DAY_TYPE, m_AlgorithmDay);
				UVDataManager.resetLevels();
				loadData();
			}
		});

		m_PopupSoonView.setOnBackClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DorsalorApplication.logEvent("PopupComingSoon", "Back");
				m_PopupSoonView.setVisibility(View.GONE);
			}
		});

		// The Riemann popup has an explicit no-SPF option. Otherwise the chosen factors are joined
		// for logging, for example [15, 30] gives "15,30". They are then reduced by
		// UVDataManager.toSPF to a single value, which is stored on the account found by the saved
		// email.
		m_PopupSPFRiemannView.setOnOKClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ArrayList<Integer> spfs = m_PopupSPFRiemannView.getSelected();

				if(m_PopupSPFRiemannView.getNoSPFSelected())
				{
					m_Pref.putBoolean(GlobalConstants.PREF_KEY_NO_SPF, true);
					DorsalorApplication.logEvent("PopupSPFRiemann", "OK", "0");
				}
				else
				{
					m_Pref.putBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
					String spfKey = "";
					for(Integer spf : spfs)
					{
						if(spfKey.length() > 0) spfKey = spfKey + ",";
						spfKey = spfKey + spf;
					}
					DorsalorApplication.logEvent("PopupSPFRiemann", "OK", spfKey);
					int shopSPF = UVDataManager.toSPF(getBaseContext(), spfs);
					String email = m_Pref.getString(GlobalConstants.PREF_KEY_EMAIL, "");
					new AccountRepository(getBaseContext()).updateAccountSPF(email, shopSPF);
				}

				m_PopupSPFRiemannView.setVisibility(View.GONE);
				copyData();
				loadData();
			}
		});

		m_PopupSPFRiemannView.setOnCancelClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DorsalorApplication.logEvent("PopupSPFRiemann", "Cancel");
				m_PopupSPFRiemannView.setVisibility(View.GONE);
			}
		});

		m_PopupSPFView.setOnOKClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// In this popup, "no sunscreen" is a list holding only 0. For example, [0] sets
				// the no-SPF flag, while [0, 15] is treated as an ordinary list of factors.
				ArrayList<Integer> spfs = m_PopupSPFView.getSelected();

				if(spfs.size() == 1 && spfs.get(0) == 0)
				{
					m_Pref.putBoolean(GlobalConstants.PREF_KEY_NO_SPF, true);
					DorsalorApplication.logEvent("PopupSPF", "OK", "0");
				}
				else
				{
					m_Pref.putBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
					String spfKey = "";
					for(Integer spf : spfs)
					{
						if(spfKey.length() > 0) spfKey = spfKey + ",";
						spfKey = spfKey + spf;
					}
					DorsalorApplication.logEvent("PopupSPF", "OK", spfKey);
					int shopSPF = UVDataManager.toSPF(getBaseContext(), spfs);
					String email = m_Pref.getString(GlobalConstants.PREF_KEY_EMAIL, "");
					new AccountRepository(getBaseContext()).updateAccountSPF(email, shopSPF);
				}

				m_PopupSPFView.setVisibility(View.GONE);
				copyData();
				loadData();
			}
		});

		m_PopupSPFView.setOnCancelClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DorsalorApplication.logEvent("PopupSPF", "Cancel");
				m_PopupSPFView.setVisibility(View.GONE);
			}
		});

		m_ImageLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				showLocation();
			}
		});

		m_ImageDay.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// The date list is rebuilt each time it opens, so the choices match the current
				// date.
				m_PopupDateView.reloadAdapterItemsItems();
				m_PopupDateView.setVisibility(View.VISIBLE);
			}
		});

		m_ImageAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Allows at most three intervals. The watch is marked as touched before copyData,
				// so the changed set is stored, and loadData then redraws it from storage.
				if(m_PlanYourDayWatch.getIntervals().size() < 3)
				{
					DorsalorApplication.logEvent("Action", "Add Interval");
					m_PlanYourDayWatch.addInterval();
					m_UserHasTouchedTheWatch = true;
					copyData();
					m_PlanYourDayWatch.setStartNewDay(false, null);
					loadData();
				}
			}
		});

		m_ImageMinus.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// At least one interval always remains; the same store-then-reload order as add
				// applies.
				if(m_PlanYourDayWatch.getIntervals().size() > 1)
				{
					DorsalorApplication.logEvent("Action", "Remove Interval");
					m_PlanYourDayWatch.removeInterval();
					m_UserHasTouchedTheWatch = true;
					copyData();
					m_PlanYourDayWatch.setStartNewDay(false, null);
					loadData();
				}
			}
		});

		m_PlanYourDayWatch.setOnBadCalculationListener(new OnBadCalculationListener()
		{
			@Override
			public void badCalculation(int dialog_type)
			{
				makeDialog(dialog_type);
			}
		});

		// A tap on the centre opens the SPF popup. A touch on the ring marks the watch as
		// user-shaped.
		m_PlanYourDayWatch.setOnCircleHitListener(new OnCircleHitListener()
		{
			@Override
			public void hitCenter()
			{
				showPopupSPFView();
			}

			@Override
			public void hit()
			{
				Utils.log("HIT");
				m_UserHasTouchedTheWatch = true;
			}

			@Override
			public void release()
			{
				Utils.log("RELEASE");
				DorsalorApplication.logEvent("Action", "Set Interval");
				// Debounces saving. Each release cancels the pending save and schedules a new one
				// 2*60*1000 = 120000 ms (two minutes) later, so a burst of drags leads to a single
				// save.
				m_Handler.removeCallbacks(m_RunSaveNotifications);
				m_Handler.postDelayed(m_RunSaveNotifications, 2*60*1000);
			}
		});

		m_PlanYourDayWatch.setOnCicleUpdateListener(new OnCircleUpdateListener()
		{
			@Override
			public void update()
			{
				// Keeps the debug text and the information text in step with every change on the
				// watch.
				updateDebugUI();
			}
		});

		m_UserView.getTitleText().setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_TextInformation.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_ImageDay.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_BubbleLocation.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_BubbleUVType.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_BubbleExperience.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_BubbleAt.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_BubbleExperience.setText(getString(R.string.text_experience));

		// The debug panel can only be opened on tester installs.
		if(Utils.isTester(getBaseContext())) m_ButtonDebugShow.setVisibility(View.VISIBLE);
		else m_ButtonDebugShow.setVisibility(View.GONE);

		DorsalorApplication.logScreen(this, "Plan Your Day");
		setTanLevelTxt();
	}

	/**
	 * Reads the global current user set by loadUser, not m_User. A TanLevel of 0 reads as
	 * unexposed and 1 as slight tan; any other value, such as 2 or -1, reads as deep tan.
	 */
	private void setTanLevelTxt()
	{
		if(DorsalorApplication.CurrentUser.TanLevel == 0) m_BubbleTan.setText(getString(R.string.text_unexposed));
		else if(DorsalorApplication.CurrentUser.TanLevel == 1) m_BubbleTan.setText(getString(R.string.text_slight_tan));
		else m_BubbleTan.setText(getString(R.string.text_deep_tan));
	}

	/**
	 * Sets the global current user to the user on the watch, so the sensitivity screen edits that
	 * user.
	 */
	private void redirectToExperienceScreen()
	{
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
		DorsalorApplication.CurrentUser = m_User;
		Intent intent = new Intent(this, EditSensitivityActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("FROM_PLANNING", true);
		startActivity(intent);
	}

	/**
	 * Unlike the experience screen, this leaves the global current user unchanged.
	 */
	private void redirectToEditTanScreen()
	{
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
		Intent intent = new Intent(this, EditTanActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("FROM_PLANNING", true);
		startActivity(intent);
	}

	/**
	 * Creates both presenters together, once, on the first onResume, so the null check on one
	 * covers both. loadData calls m_PydPresenter, so loadData must not run before this.
	 */
	private void initializePresenter()
	{
		if(m_PydPresenter == null)
		{
			m_PydPresenter = new PydPresenter(getBaseContext(), this);
			m_ProgramUIPresenter = new ProgramUIPresenter(getBaseContext(), this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			// Both location request codes are handled in the same way. After a grant, showLocation
			// runs again so that the next permission in its chain is checked. After a denial, a
			// toast names the app in place of "X".
			case GlobalConstants.REQUEST_PERMISSION_LOCATION_FINE:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) showLocation();
				else showToast(getString(R.string.permisson_location_deny).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
				break;
			}

			case GlobalConstants.REQUEST_PERMISSION_LOCATION_NETWORK:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) showLocation();
				else showToast(getString(R.string.permisson_location_deny).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
				break;
			}
		}
	}

	private void showLocation()
	{
		// Fine location is checked before coarse. When the platform asks for a rationale, only a
		// toast is shown and no request is made, so the user has to tap again.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) showToast(getString(R.string.permisson_location).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
			else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GlobalConstants.REQUEST_PERMISSION_LOCATION_FINE);
		}
		else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) showToast(getString(R.string.permisson_location).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
			else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, GlobalConstants.REQUEST_PERMISSION_LOCATION_NETWORK);
		}
		else
		{
			// With both permissions granted, the location screen opens and this activity finishes.
			// This screen is therefore rebuilt from scratch when the user comes back.
			DorsalorApplication.logEvent("Action", "Change Location");
			DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
			Intent intent = new Intent(getBaseContext(), LocationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("FROM_PLANNING", true);
			startActivity(intent);
			finish();
		}
	}

	// POPUP - START
	public void showPopupSPFView()
	{
		// Copies the watch's current SPFs into the popup's list. When the no-SPF preference is
		// set, the first entry is marked Selected, and the watch's factors are recorded in
		// OriginalSelected so they do not show as chosen. When the watch has no SPFs, the Selected
		// flags from getSPFs stay as they are.
		ArrayList<Integer> selectedSPFs = m_PlanYourDayWatch.getSPFS();
		ArrayList<SPF> spfs = UVDataManager.getSPFs(getBaseContext());

		DorsalorApplication.logEvent("Action", "Show SPF popup");
		boolean noSPF = m_Pref.getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
		if(noSPF) spfs.get(0).Selected = true;

		if(selectedSPFs.size() > 0)
		{
			for(SPF spf : spfs)
			{
				if(selectedSPFs.contains(spf.Value))
				{
					if(noSPF) spf.OriginalSelected = true;
					else spf.Selected = true;
				}
				else
				{
					if(noSPF) spf.OriginalSelected = false;
					else spf.Selected = false;
				}
			}
		}

		m_PopupSPFView.setSPFs(spfs);
		m_PopupSPFView.setVisibility(View.VISIBLE);
	}

	/**
	 * Both popups open with the value currently in use already selected.
	 */
	public void showPopupUVView()
	{
		DorsalorApplication.logEvent("Action", "Show UV popup");
		m_PopupUVView.setSelected(m_AlgorithmUVType);
		m_PopupUVView.setVisibility(View.VISIBLE);
	}

	public void showPopupAtView()
	{
		DorsalorApplication.logEvent("Action", "Show Environment popup");
		m_PopupAtView.setSelected(m_AlgorithmAt);
		m_PopupAtView.setVisibility(View.VISIBLE);
	}
	// POPUP - STOP

	private void makeDialog(final int dialog_type)
	{
		// Only one dialog at a time. While m_Dialog is set, further bad-calculation callbacks are
		// dropped, not queued. m_Dialog is cleared in the OK handler, the only way to close it.
		if(m_Dialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(PlanningActivity.this);
			builder.setTitle(getString(R.string.app_name));
			// Picks the message by dialog type; an unknown type gives a dialog with only a title.
			// For DIALOG_TYPE_NO_SPF_WARNING, "ZZ" is replaced with the SPF label followed by the
			// watch's getText2().
			if(dialog_type == PlanYourDayWatch.DIALOG_TYPE_MOVE) builder.setMessage(getString(R.string.text_planning_warning_move));
			else if(dialog_type == PlanYourDayWatch.DIALOG_TYPE_CALCULATE_BAD) builder.setMessage(getString(R.string.text_planning_warning_bad_calculation));
			else if(dialog_type == PlanYourDayWatch.DIALOG_TYPE_SPF_WARNING) builder.setMessage(getString(R.string.text_planning_warning_spf));
			else if(dialog_type == PlanYourDayWatch.DIALOG_TYPE_NO_SPF_WARNING) builder.setMessage(getString(R.string.text_planning_warning_spf_required).replace("ZZ", getString(R.string.watch_text_spf) + " " + m_PlanYourDayWatch.getText2()));

			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					m_PlanYourDayWatch.hideDialog();
					// After MOVE, the watch is only redrawn. After CALCULATE_BAD, the day's saved
					// intervals are deleted and the untouched flag is restored, so loadData
					// rebuilds a default day. Only DIALOG_TYPE_NO_SPF_WARNING goes on to the SPF
					// popup; SPF_WARNING just closes.
					if(dialog_type == PlanYourDayWatch.DIALOG_TYPE_MOVE)
					{
						m_PlanYourDayWatch.invalidate();
						updateButtons();
					}
					else if(dialog_type == PlanYourDayWatch.DIALOG_TYPE_CALCULATE_BAD)
					{
						new IntervalRepository(getBaseContext()).deleteIntervals(m_AlgorithmDay);
						m_PlanYourDayWatch.setStartNewDay(true, null);
						m_UserHasTouchedTheWatch = false;
						loadData();
					}
					else if(dialog_type != PlanYourDayWatch.DIALOG_TYPE_SPF_WARNING && dialog_type == PlanYourDayWatch.DIALOG_TYPE_NO_SPF_WARNING) showPopupSPFView();

					m_Dialog.dismiss();
					m_Dialog = null;
				}
			});

			builder.setCancelable(false);

			m_Dialog = builder.create();
			m_Dialog.show();
		}
	}

	/**
	 * Builds the tester text from the watch's intervals. For each interval it shows the dose and,
	 * when the shadow window is longer than zero minutes, the shadow window and its dose. For
	 * example, shadow minutes 600 to 645 give len 45. The summed dose feeds the recommended SPF,
	 * which stays 0 when there is no user.
	 */
	private void updateDebugUI()
	{
		String info = "";
		int count = 1;
		float doseSum = 0;
		for(IInterval intervale : m_PlanYourDayWatch.getIntervals())
		{
			info = info + "(" + count + ") Dose: " + intervale.getDose();
			float startSH = intervale.getStartShadowTotalMinutes();
			float stopSH = intervale.getStopShadowTotalMinutes();
			int len = (int)(stopSH - startSH);
			if(len > 0) info = info + " SH (" + Utils.toClockTime(startSH) + " - " + Utils.toClockTime(stopSH) + " - " + len + " m) SHDose: " + intervale.getShadowDose();
			info = info + "\n";
			doseSum = doseSum + intervale.getDose();
			count++;
		}

		info = info + "Total sum dose " + doseSum + "\n";
		float spf = 0;
		if(m_User != null) spf = UVDataManager.getRecommendedSPF(getBaseContext(), doseSum, m_User);
		info = info + "Recommended SPF " + spf + " \n";
		info = info + "Availiable SPF:\n";
		// Lists each of the watch's SPFs by position, or "No products" when there are none.
		if(m_PlanYourDayWatch.getSPFS().size() == 0) info = info + "No products\n";
		else
		{
			count = 1;
			for(Integer spfs : m_PlanYourDayWatch.getSPFS())
			{
				info = info + "(" + count + ") SPF " + spfs + "\n";
				count++;
			}
		}
		info = info + "Daily max: " + m_PlanYourDayWatch.getDailyMax() + "\n";
		info = info + "Daily max adjusted: " + m_PlanYourDayWatch.getDailyMaxAdjusted() + "\n";
		info = info + "Reflection factor: " + m_PlanYourDayWatch.getReflectionFactor() + "\n";
		info = info + "Diffuse factor: " + m_PlanYourDayWatch.getDiffuseFactor() + "\n";
		info = info + "Sensitivity factor: " + m_PlanYourDayWatch.getSensitivityFactor() + "\n";
		info = info + "Quality apply factor: " + GlobalConstants.QUALITY_APPLY_FACTOR + "\n";
		info = info + "Shine through factor: " + GlobalConstants.SHINE_THROUGH_FACTOR + "\n";
		m_EditDebug.setText(info);

		if(!m_DataIsTooOld) m_TextInformation.setText(Html.fromHtml(m_PlanYourDayWatch.getInfoText()));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UtilsSharedPreferences pref = new UtilsSharedPreferences(getBaseContext());
		int current = pref.getInt(GlobalConstants.PREF_KEY_PRIVACY_POLICY_VERSION, 0);
		int user = pref.getInt(GlobalConstants.PREF_KEY_PRIVACY_POLICY_VERSION_USER, 0);

		// A stored policy version higher than the accepted one sends the user to the policy screen
		// first. For example, current 2 and accepted 1 opens the policy screen. In that branch no
		// presenter, receiver or data load is set up.
		if(current > user)
		{
			Intent intent = new Intent(getBaseContext(), InfoActivity.class);
			intent.putExtra("HEADER", "");
			intent.putExtra("TITLE_HEADER", getString(R.string.text_privacy_policy_header));
			intent.putExtra("TEXT", Utils.readRawFile(getBaseContext(), R.raw.privacy_policy_sunsense_en));
			intent.putExtra("ANALYTICS_TITLE", "PRIVACY_POLICY");
			intent.putExtra("CLASS", getClass().getCanonicalName());
			intent.putExtra("HIDE_SUB_HEADER", true);
			intent.putExtra("SHOW_OK_BUTTON", true);
			intent.putExtra("GO_BACK_BUTTON", true);
			startActivity(intent);
		}
		else
		{
			initializePresenter();
			m_PydPresenter.resume();
			m_ProgramUIPresenter.resume();
			initAd("Planning");

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("DOWNLOAD_UV_DATA_OK");
			intentFilter.addAction("DOWNLOAD_UV_DATA_FAILED");
			// Registered on every normal resume and removed in onPause, so download broadcasts are
			// only handled while the screen is in front.
			registerReceiver(m_Receiver, intentFilter);

			UVDataManager.resetLevels();
			Intent intent = getIntent();
			intent.getBooleanExtra("NEW_LOCATION_CHOSEN", false);
			// The extra is removed so that later resumes of the same intent do not see it again.
			intent.removeExtra("NEW_LOCATION_CHOSEN");
			loadData();
			// loadData calls logOut when the account is missing; the isFinishing check skips the
			// tutorial and consent checks in that case.
			if(isFinishing()) return;

			boolean showTutorial = m_Pref.getBoolean(GlobalConstants.PREF_KEY_SHOW_TUTORIAL, true);
			boolean showConsent = m_Pref.getBoolean(GlobalConstants.PREF_KEY_SHOW_CONSENT_ON_FIRST, true);

			// The tutorial wins over consent. Its flag is cleared before launching, so it appears
			// only once. The consent flag is not changed here. Both paths finish this activity.
			if(showTutorial)
			{
				m_Pref.putBoolean(GlobalConstants.PREF_KEY_SHOW_TUTORIAL, false);
				Intent intentInfo = new Intent(getBaseContext(), IntroActivity.class);
				intentInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentInfo);
				finish();
			}
			else if(showConsent)
			{
				Intent intentConsent = new Intent(getBaseContext(), ConsentActivity.class);
				intentConsent.putExtra("FROM", "Coin");
				intentConsent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentConsent);
				finish();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Only the plan presenter gets a destroy call; the program UI presenter gets none here.
		if(m_PydPresenter != null) m_PydPresenter.destroy();
	}

	/**
	 * Sets the global current user from the saved UUID before the views are built, so
	 * setTanLevelTxt can read it.
	 */
	private void loadUser()
	{
		String selectedUser = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
		AccountData account = new AccountRepository(getBaseContext()).getAccount();
		if(account == null)
		{
			logOut();
			return;
		}
		DorsalorApplication.CurrentUser = account.getUser(selectedUser);
	}

	/**
	 * Stores the environment and UV type, then always deletes the day's intervals before writing
	 * new ones. An untouched watch therefore leaves the day with no saved intervals. NewDataReady
	 * then sees zero intervals and sets the flag to false, so a default day is built again.
	 */
	private void copyData()
	{
		IntervalRepository pdbIntervals = new IntervalRepository(getBaseContext());

		m_Pref.putInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, m_AlgorithmAt);
		m_Pref.putInt(GlobalConstants.PREF_KEY_PLAN_UV, m_AlgorithmUVType);
		pdbIntervals.deleteIntervals(m_AlgorithmDay);
		if(m_UserHasTouchedTheWatch)
		{
			for(IInterval intervalUI : m_PlanYourDayWatch.getIntervals())
			{
				pdbIntervals.addInterval(intervalUI.getStart(), intervalUI.getStop(), intervalUI.getShadowStart(), intervalUI.getShadowStop(), m_AlgorithmDay);
			}
		}
	}

	/**
	 * Logs the call, then has DorsalorAlarms reschedule notifications from what is stored. For
	 * this reason, copyData runs before it wherever both are used.
	 */
	private void saveNotifications()
	{
		Utils.log("saveNotifications");
		DorsalorAlarms.saveNotifications(getBaseContext());
	}

	/**
	 * The delayed save scheduled after a release on the watch: the intervals are stored first,
	 * then notifications are rescheduled.
	 */
	private Runnable m_RunSaveNotifications = new Runnable()
	{
		@Override
		public void run()
		{
			copyData();
			saveNotifications();
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();
		// The pending delayed save is cancelled because the same save runs right away here.
		m_Handler.removeCallbacks(m_RunSaveNotifications);
		copyData();
		saveNotifications();
		if(m_PydPresenter != null) m_PydPresenter.pause();

		try
		{
			// unregisterReceiver throws when the receiver is not registered, as after a resume
			// that took the privacy-policy branch, so the exception is caught.
			unregisterReceiver(m_Receiver);
		}
		catch(Exception ex)
		{
		}
	}

	private BroadcastReceiver m_Receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			// The progress indicator is hidden on success and on failure alike. A reload happens
			// only on success, and only when the new-data flag is set. The flag is cleared first,
			// so a repeated broadcast does not reload twice.
			hideProgress();
			if(intent.getAction().equals("DOWNLOAD_UV_DATA_OK"))
			{
				if(m_Pref.getBoolean(GlobalConstants.PREF_KEY_LOAD_NEW_UV_DATA, false))
				{
					m_Pref.putBoolean(GlobalConstants.PREF_KEY_LOAD_NEW_UV_DATA, false);
					UVDataManager.resetLevels();
					copyData();
					loadData();
				}
			}
		}
	};

	private void loadData()
	{
		// The caches are cleared so that doses are worked out again with the settings read below.
		UVDataManager.clearSEDoseCache();
		UVDataManager.resetLevels();
		String currentUUID = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
		UvRepository pdbUV = new UvRepository(getBaseContext());

		m_Account = new AccountRepository(getBaseContext()).getAccount();
		if(m_Account == null)
		{
			logOut();
			return;
		}
		m_User = m_Account.getUser(currentUUID);
		// An unknown or missing saved UUID falls back to the first user on the account, and that
		// choice is saved as the selected user.
		if(m_User == null)
		{
			m_User = m_Account.Users.get(0);
			m_Pref.putString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, m_User.UserUuid);
		}

		m_TabBar.updateCoinType(m_User.DeviceType, false, true);
		m_AlgorithmDay = m_Pref.getString(GlobalConstants.PREF_KEY_DAY_TYPE, Utils.getCurrentDate());
		m_NoSPF = m_Pref.getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
		// The stored day is kept only if it is not in the past and has UV data. For example, a
		// stored day of yesterday, or tomorrow without data, is reset to today and saved. Tomorrow
		// with data is kept.
		if(Utils.parseToCalendar(m_AlgorithmDay).getTimeInMillis() < Utils.parseToCalendar(Utils.getCurrentDate()).getTimeInMillis() || !pdbUV.uvDataExist(m_AlgorithmDay))
		{
			m_AlgorithmDay = Utils.getCurrentDate();
			m_Pref.putString(GlobalConstants.PREF_KEY_DAY_TYPE, m_AlgorithmDay);
		}

		m_AlgorithmAt = m_Pref.getInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, GlobalConstants.REFLECTION_TYPE_LAND);
		m_AlgorithmUVType = m_Pref.getInt(GlobalConstants.PREF_KEY_PLAN_UV, GlobalConstants.UV_TYPE_CLOUDS);
		Utils.log("PLA AT DAY " + m_AlgorithmDay + " UV TYPE " + m_AlgorithmUVType);
		// The screen is redrawn when the data arrives through NewDataReady or ClearClock.
		m_PydPresenter.loadUvData();
	}

	/**
	 * Decides whether to ask about sunburn for the previous day. When don't-ask is set, no
	 * question is ever raised; the flag is only cleared once 30 days have passed since the latest
	 * stored interval. For example, a latest interval on day N clears it after day N+30.
	 */
	private void showSunburnDialog()
	{
		IntervalRepository pdbInterval = new IntervalRepository(getBaseContext());
		String day = Utils.getPreviousDate();
		ArrayList<Interval> intervals = pdbInterval.getIntervals(day);
		Interval lastInterval = pdbInterval.getLatestInterval();
		boolean remember = m_Pref.getBoolean(GlobalConstants.PREF_KEY_DONT_SHOW_BURN_DIALOG, false);

		m_ShowPopupBurn = false;
		if(remember)
		{
			if(lastInterval != null)
			{
				// The "don't ask again" choice expires 30 days after the latest interval
				Calendar lastIntervalDay = Utils.parseToCalendar(lastInterval.Day);
				lastIntervalDay.add(Calendar.DAY_OF_MONTH, 30);
				if(lastIntervalDay.before(Calendar.getInstance())) m_Pref.putBoolean(GlobalConstants.PREF_KEY_DONT_SHOW_BURN_DIALOG, false);
			}
		}
		else if(intervals.size() > 0)
		{
			// Only one user is chosen per call: the first one without an answer recorded for that
			// day. The others are asked on later calls, after the first has answered.
			for(UserData user : m_Account.Users)
			{
				if(!m_Pref.getBoolean("DID_ANWSER_" + user.UserUuid + "_" + day, false))
				{
					m_ShowPopupBurnDate = day;
					m_ShowPopupBurn = true;
					m_ShowPopupBurnUser = user;
					return;
				}
			}
		}
	}

	private void showPopupBurnView()
	{
		m_PopupBurnView.setUser(m_ShowPopupBurnUser);
		// The checkbox opens with the current don't-ask preference.
		m_PopupBurnView.setDontAsk(m_Pref.getBoolean(GlobalConstants.PREF_KEY_DONT_SHOW_BURN_DIALOG, false));
		m_PopupBurnView.setVisibility(View.VISIBLE);
	}

	private void updateButtons()
	{
		if(m_AlgorithmUVType == GlobalConstants.UV_TYPE_CLEAR_SKY)
		{
			m_ImageUVType.setImageResource(R.drawable.icon_uv_clear);
			m_BubbleUVType.setText(getString(R.string.text_planning_uv_clear));
		}
		else
		{
			m_ImageUVType.setImageResource(R.drawable.icon_uv_clouded);
			m_BubbleUVType.setText(getString(R.string.text_planning_uv_clouded));
		}

		if(m_AlgorithmAt == GlobalConstants.REFLECTION_TYPE_LAND)
		{
			m_ImageAt.setImageResource(R.drawable.icon_at_land);
			m_BubbleAt.setText(getString(R.string.text_environment_land));
		}
		else if(m_AlgorithmAt == GlobalConstants.REFLECTION_TYPE_BEACH)
		{
			m_ImageAt.setImageResource(R.drawable.icon_at_beach);
			m_BubbleAt.setText(getString(R.string.text_environment_beach));
		}
		else if(m_AlgorithmAt == GlobalConstants.REFLECTION_TYPE_SEA)
		{
			m_ImageAt.setImageResource(R.drawable.icon_at_water);
			m_BubbleAt.setText(getString(R.string.text_environment_water));
		}
		else if(m_AlgorithmAt == GlobalConstants.REFLECTION_TYPE_SNOW)
		{
			m_ImageAt.setImageResource(R.drawable.icon_at_snow);
			m_BubbleAt.setText(getString(R.string.text_environment_snow));
		}

		int day = 0;
		// Both branches take the day of the month; the date is only shown in red when it is not
		// today. For example, a planned day on the 5th that is not today shows a red "5".
		if(m_AlgorithmDay.equals(Utils.getCurrentDate())) day = Utils.parseToCalendar(Utils.getCurrentDate()).get(Calendar.DAY_OF_MONTH);
		else day = Utils.parseToCalendar(m_AlgorithmDay).get(Calendar.DAY_OF_MONTH);
		m_ImageDay.setText("" + day);
		if(!m_AlgorithmDay.equals(Utils.getCurrentDate())) m_ImageDay.setTextColor(Color.RED);
		else m_ImageDay.setTextColor(getBaseContext().getResources().getColor(R.color.colorGrayUV));
	}

	@Override
	public void showPopUpCommingSoon()
	{
		m_PopupSoonView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed()
	{
		// The drawer closes first, then the popups in this order. The burn popup cannot be
		// dismissed with back; only a toast asks for Yes or No. With nothing open, the activity
		// finishes.
		if(isDrawerOpen()) hideDrawer();
		else if(m_PopupAtView.getVisibility() == View.VISIBLE) m_PopupAtView.setVisibility(View.GONE);
		else if(m_PopupUVView.getVisibility() == View.VISIBLE) m_PopupUVView.setVisibility(View.GONE);
		else if(m_PopupSoonView.getVisibility() == View.VISIBLE) m_PopupSoonView.setVisibility(View.GONE);
		else if(m_PopupDateView.getVisibility() == View.VISIBLE) m_PopupDateView.setVisibility(View.GONE);
		else if(m_PopupBurnView.getVisibility() == View.VISIBLE) showToast(getString(R.string.text_answer_yes_or_no), Toast.LENGTH_LONG);
		else if(m_PopupSPFRiemannView.getVisibility() == View.VISIBLE) m_PopupSPFRiemannView.setVisibility(View.GONE);
		else if(m_PopupSPFView.getVisibility() == View.VISIBLE) m_PopupSPFView.setVisibility(View.GONE);
		else finish();
	}

	@Override
	public void finishActivity()
	{
		finish();
	}

	@Override
	public void showNoWeatherConsent()
	{
		showNoWeatherConsentDialog("Planning");
	}

	@Override
	public void ShowDataLoadingMessage()
	{
		showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
	}

	@Override
	public void HideDataLoadingMessage()
	{
		hideProgress();
	}

	@Override
	public void SetAlgorithmDay()
	{
		updateButtons();
	}

	/**
	 * Cancel falls back to the UV data already stored in the database; Retry starts the full load
	 * again.
	 */
	@Override
	public void ShowFailedToDownloadDataMessage()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.app_name));
		dialog.setMessage(getString(R.string.data_download_error));

		dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_PydPresenter.loadUvDataFromDatabase();
				dialog.dismiss();
			}
		});

		dialog.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				m_PydPresenter.loadUvData();
			}
		});

		dialog.create().show();
	}

	/**
	 * The day parameter is shown as the dialog message exactly as given.
	 */
	@Override
	public void ShowDataInvalidMessage(String day)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.app_name));
		dialog.setMessage(day);

		dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_PydPresenter.loadUvDataFromDatabase();
				dialog.dismiss();
			}
		});

		dialog.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				m_PydPresenter.loadUvData();
			}
		});

		dialog.create().show();
	}

	@Override
	public void ShowNoLocationAvailableMessage()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.app_name));
		// The app name replaces "X" in the message.
		dialog.setMessage(getString(R.string.text_planning_location_hit).replace("X", getString(R.string.app_name)));

		dialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		dialog.create().show();
	}

	/**
	 * With m_Info set to null, the refresh that follows hides the watch and shows the no-location
	 * text.
	 */
	@Override
	public void ClearClock()
	{
		m_UVData15Minutes = new ArrayList<>();
		m_Info = null;
		m_Handler.sendEmptyMessage(0);
	}

	/**
	 * The touched flag is derived from whether intervals are stored for the day. The burn check
	 * runs before the message is posted, so the handler sees the current popup flag.
	 */
	@Override
	public void NewDataReady(UVDataInfo currentInfo)
	{
		m_Info = currentInfo;
		if(m_Info == null) m_UVData15Minutes = new ArrayList<>();
		else m_UVData15Minutes = m_Info.Data15;
		m_Intervals = new IntervalRepository(getBaseContext()).getIntervals(m_AlgorithmDay);
		if(m_Intervals.size() == 0) m_UserHasTouchedTheWatch = false;
		else m_UserHasTouchedTheWatch = true;
		showSunburnDialog();
		m_Handler.sendEmptyMessage(0);
	}

	/**
	 * A null programData leaves both logos unchanged. The powered-by image is decoded from a file
	 * path and hidden when no path is given.
	 */
	@Override
	public void updateUI(ProgramData programData)
	{
		if(programData != null)
		{
			if(programData.LogoWatch != null)
			{
				m_PlanYourDayWatch.setLogo(programData.LogoWatch);
				m_PlanYourDayWatch.invalidate();
			}
			if(programData.LogoPoweredBy != null)
			{
				m_ImagePowered.setVisibility(View.VISIBLE);
				Bitmap bitmap = BitmapFactory.decodeFile(programData.LogoPoweredBy);
				m_ImagePowered.setImageBitmap(bitmap);
			}else
			{
				m_ImagePowered.setVisibility(View.GONE);
			}
		}
	}
}
