/*
 * Builds a bottom tab bar from a row of image buttons plus a UV readout, a scale image and a
 * loading spinner. Constructors only prepare the button list and the context. init must run before
 * the other methods, because it inflates the layout and finds the child views the setters use.
 * Buttons are collected into m_Images first and are placed in the table row only by updateTabBar.
 * Each navigation button starts its activity with CLEAR_TOP, records a global swipe direction from
 * the enum order, and asks the container to finish the current activity.
 */
package com.dallero.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.activities.CoinActivity;
import com.dallero.activities.PlanningActivity;
import com.dallero.activities.WeatherActivity;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;

public class DorsalorTabBarView extends RelativeLayout {
	private Context m_Context;
	private RelativeLayout m_Layout;
	private UVScaleView m_Scale;
	private MeasuredUVView m_MeasuredUVView;
	private ProgressBar m_ProgressSpinner;
	private ArrayList<ImageView> m_Images;
	private CurrentActivity m_CurrentActivity;
	/**
	 * Every constructor sets this to 0, and it is only read for the first coin icon.
	 * updateCoinType swaps the image without storing the type.
	 */
	private int m_CoinType;
    private float m_Density;
	private TableRow m_TableRow;
	private boolean isXlargeTablet;


	/**
	 * The values follow the order in which the three navigation buttons are added, and
	 * setSwipeDirection compares them.
	 */
	public enum CurrentActivity {
		planYourDay(0), coin(1), weather(2);

		private final int value;

		CurrentActivity(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	public DorsalorTabBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_Images = new ArrayList<>();
		m_CoinType = 0;
		m_Context = context;
	}

	public DorsalorTabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Images = new ArrayList<>();
		m_CoinType = 0;
		m_Context = context;
	}

	public DorsalorTabBarView(Context context) {
		super(context);
		m_Images = new ArrayList<>();
		m_CoinType = 0;
		m_Context = context;
	}

	/**
	 * Requires init to have run, because the readout and the spinner are looked up there.
	 */
	public void setState(int state) {
		m_MeasuredUVView.setState(state);

		// State 1 means loading
		if (state == 1) {
			m_ProgressSpinner.setVisibility(View.VISIBLE);
		} else {
			m_ProgressSpinner.setVisibility(View.GONE);
		}

		m_MeasuredUVView.invalidate();
	}

	public void setUVValue(double value) {
		m_MeasuredUVView.setUVValue(value);
		m_MeasuredUVView.invalidate();
	}

	public void init(final IBottomMenuContainer bottom_menu_container,
					 CurrentActivity currentActivity, boolean showScale,
					 boolean showUV) {
		isXlargeTablet=m_Context.getResources().getBoolean(R.bool.isXlarge);

		// With attachToRoot true, inflate returns this view, so the lookups below search its
		// attached children. The null check stops a second init from inflating another copy.
		if (m_Layout == null) {
			m_Layout = (RelativeLayout) LayoutInflater.from(m_Context).inflate(
					R.layout.view_tabbar, this, true);
		}

		m_TableRow = (TableRow)m_Layout.findViewById(R.id.table_row_tab_bar);
        m_Density = m_Context.getResources().getDisplayMetrics().density;
		m_CurrentActivity = currentActivity;
		m_MeasuredUVView = (MeasuredUVView) m_Layout
				.findViewById(R.id.current_uv_view);
		m_Scale = (UVScaleView) m_Layout.findViewById(R.id.image_uv_scale);
		m_ProgressSpinner = (ProgressBar) m_Layout.findViewById(R.id.progress_spinner);

		// The spinner is shown together with the readout, so loading stays visible until setState
		// receives a state other than 1.
		if (showUV) {
			m_MeasuredUVView.setVisibility(View.VISIBLE);
			m_ProgressSpinner.setVisibility(View.VISIBLE);
		} else {
			m_MeasuredUVView.setVisibility(View.GONE);
			m_ProgressSpinner.setVisibility(View.GONE);
		}

		if (showScale) {
			m_Scale.setVisibility(View.VISIBLE);
		} else {
			m_Scale.setVisibility(View.GONE);
		}

		int appId = Integer.parseInt(m_Context.getString(R.string.app_id));

		// App id 2 is SunSense
		if (appId == 2) {
			// Clearing first keeps a repeated init from doubling the buttons. For any other app id
			// no buttons are created, and the row ends up empty.
			m_Images.clear();
			initSunSense(bottom_menu_container);
		}

		updateTabBar();
	}

	public void updateCoinType(int p_CoinType, boolean p_ShowUV,
			boolean isCurrentActivityClass) {

		// Index 1 is only valid after initSunSense has added its six buttons. The new image also
		// depends on whether this bar belongs to the coin screen.
		if (Utils.isSunSense(getContext())) {
			// The coin button is the second one added in initSunSense
			m_Images.get(1).setImageResource(
					getCoinDrawable(p_CoinType));
		}

		if (p_ShowUV) {
			m_MeasuredUVView.setVisibility(View.VISIBLE);
		} else {
			// GONE frees the readout's space while INVISIBLE keeps it, so the flag decides whether
			// the rest of the bar may shift.
			if (isCurrentActivityClass) {
				m_MeasuredUVView.setVisibility(View.GONE);

			} else {
				m_MeasuredUVView.setVisibility(View.INVISIBLE);
			}
		}

		updateTabBar();
	}

	private int getCoinDrawable(int p_CoinType) {
		// The coin screen gets the highlighted on images. Types 0 and 2 share one image in each
		// set, and any other type returns -1.
		if (m_CurrentActivity == CurrentActivity.coin) {
			if (p_CoinType == 0) {
				return R.drawable.tab_coin_bt_on;
			} else if (p_CoinType == 1) {
				return R.drawable.tab_coin_classic_on;
			} else if (p_CoinType == 2) {
				return R.drawable.tab_coin_bt_on;
			}
		} else {
			if (p_CoinType == 0) {
				return R.drawable.icon_coin_bt;
			} else if (p_CoinType == 1) {
				return R.drawable.icon_coin_classic;
			} else if (p_CoinType == 2) {
				return R.drawable.icon_coin_bt;
			}
		}

		return -1;
	}

	private void setSwipeDirection(CurrentActivity toAtivity) {
		// This is only called for a tab other than the current one. Moving to a lower value sets
		// right, otherwise left. From weather (2) to coin (1) is right; from planYourDay (0) to
		// coin (1) is left.
		if (m_CurrentActivity.getValue() > toAtivity.getValue()) {
			DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
		} else {
			DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
		}
	}

	// Initialize Sunsense Tabbar
	private void initSunSense(final IBottomMenuContainer bottom_menu_container) {
		int planYourDayDrawable = (m_CurrentActivity == CurrentActivity.planYourDay) ? R.drawable.tab_clock_on
				: R.drawable.icon_clock;
		int weatherDrawable = (m_CurrentActivity == CurrentActivity.weather) ? R.drawable.tab_weather_on
				: R.drawable.icon_weather;
		int coinDrawable = getCoinDrawable(m_CoinType);

		// Add buttons - the order matters, updateCoinType looks up the coin button by index
		addButton(planYourDayDrawable, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab already shown does nothing.
				if (m_CurrentActivity != CurrentActivity.planYourDay) {
					setSwipeDirection(CurrentActivity.planYourDay);

					Intent intent = new Intent(v.getContext(),
							PlanningActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(intent);
					bottom_menu_container.finishActivity();
				}
			}
		},(int) (isXlargeTablet ? (m_Density * 50) : (m_Density * 35)));
		
		addButton(coinDrawable, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_CurrentActivity != CurrentActivity.coin) {
					setSwipeDirection(CurrentActivity.coin);

					DorsalorApplication.logEvent("Tabbar", "Coin Classic");

					Intent intent = new Intent(v.getContext(), CoinActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(intent);
					bottom_menu_container.finishActivity();
				}
			}
		},(int) (isXlargeTablet ? (m_Density * 50) : (m_Density * 35)));
		
		addButton(weatherDrawable, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_CurrentActivity != CurrentActivity.weather) {
					UtilsSharedPreferences utilsSP = new UtilsSharedPreferences(
							m_Context);

					// Going to weather needs a stored consent flag, read as false when absent.
					// Without it the container shows a notice instead, and the current screen
					// stays.
					boolean isConsentGiven = utilsSP.getBoolean(
							GlobalConstants.PREF_KEY_CONSENT_DS, false);

					if (isConsentGiven) {
						setSwipeDirection(CurrentActivity.weather);

						Intent intent = new Intent(v.getContext(),
								WeatherActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getContext().startActivity(intent);
						bottom_menu_container.finishActivity();
					} else {
						bottom_menu_container.showNoWeatherConsent();
					}
				}
			}
		},(int) (isXlargeTablet ? (m_Density * 50) : (m_Density * 35)));

		// This button and the two link buttons below work on every screen. They log an event and
		// show a pop-up or open a web page, and they never finish the current activity.
		addButton(R.drawable.icon_vitamin, new OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.logEvent("Tabbar", "Vitamin");
				bottom_menu_container.showPopUpCommingSoon();
			}
		},(int) (isXlargeTablet ? (m_Density * 50) : (m_Density * 35)));
		
		addButton(R.drawable.icon_social, new OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.logEvent("Tabbar", "Social");

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://www.facebook.com/example.page/"));
				getContext().startActivity(i);
			}
		},(int) (isXlargeTablet ? (m_Density * 50) : (m_Density * 35)));
		
		addButton(R.drawable.icon_shop, new OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.logEvent("Tabbar", "WebShop");

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://shop.example/products/"));
				getContext().startActivity(i);
			}
		},(int) (isXlargeTablet ? (m_Density * 50) : (m_Density * 35)));
	}


	/**
	 * The button is only stored; it appears once updateTabBar rebuilds the row. Width is 35dp and
	 * every button has weight 0.2, so spare row width is split evenly.
	 */
	public void addButton(int imageResource, OnClickListener clickListener, int height) {

		TableRow.LayoutParams params = new TableRow.LayoutParams((int)(35 * m_Density), height 
                , 0.2f);
		ImageView imageView = new ImageView(this.getContext());
		imageView.setLayoutParams(params);
		imageView.setOnClickListener(clickListener);
		imageView.setImageResource(imageResource);
		m_Images.add(imageView);
	}

	public void updateTabBar() {
		// Removing the children first detaches them, because adding a view that still has a parent
		// throws. It also keeps repeated calls from duplicating buttons.
		m_TableRow.removeAllViews();
		for (ImageView image : m_Images) {
			m_TableRow.addView(image);
		}
	}
}
