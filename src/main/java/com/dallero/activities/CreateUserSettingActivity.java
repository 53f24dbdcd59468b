/*
 * Runs the sign-up step where the user switches reminder and alert options, then accepts a
 * disclaimer before the account is created. The options are kept on
 * DorsalorApplication.CurrentAccount and CurrentUser, and each tap calls loadData, which redraws
 * every checkbox from those values. Pressing next opens InfoActivity for a result. A RESULT_OK
 * reply, when the network is up, shows progress and starts DorsalorService. The receiver,
 * registered in onResume and removed in onPause, then handles the CREATE_ACCOUNT_OK or
 * CREATE_ACCOUNT_FAILED broadcast by moving on or showing the message.
 */
package com.dallero.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class CreateUserSettingActivity extends BaseActivity {

	private RelativeLayout		m_RelativeLayoutNotifications;
	private Button				m_ButtonNext;

	private ImageView			m_ImageDailyOn;
	private ImageView			m_ImageProtectionOn;
	private ImageView			m_ImageSunscreenOn;
	private ImageView			m_ImageCoinDoseAlert;
	private ImageView			m_ImageReapplyAlert;

	private TextView			m_TextViewUserName;

	private TextView			m_TextCoinTypeHeader;
	private TextView			m_TextCoinDoseHeader;
	private TextView			m_TextCoinDoseInfo;
	private TextView			m_TextCoinReapplyHeader;
	private TextView			m_TextCoinReapplyInfo;

	/**
	 * Canonical name of this activity, passed to InfoActivity as the CLASS extra.
	 */
	private String				m_Class;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_user_setting);
		initLayout("CreateUserSettingActivity", this);

		m_Class = getClass().getCanonicalName();

		getHeader().setTitle(getString(R.string.button_sign_up));
		getHeader().setBackButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		m_RelativeLayoutNotifications = (RelativeLayout) findViewById(R.id.account_notifications);
		m_ButtonNext = (Button) findViewById(R.id.button_next);

		m_ImageSunscreenOn = (ImageView) findViewById(R.id.image_on_sunscreen);
		m_ImageProtectionOn = (ImageView) findViewById(R.id.image_on_protection);
		m_ImageDailyOn = (ImageView) findViewById(R.id.image_on_daily);
		m_ImageCoinDoseAlert = (ImageView) findViewById(R.id.image_coin_dose_alert);
		m_ImageReapplyAlert = (ImageView) findViewById(R.id.image_coin_reapply_alert);

		m_TextViewUserName = (TextView) findViewById(R.id.text_view_user_name);

		m_TextCoinTypeHeader = (TextView) findViewById(R.id.coin_classic_notification_text);
		m_TextCoinDoseHeader = (TextView) findViewById(R.id.text_dose_alarm_header);
		m_TextCoinDoseInfo = (TextView) findViewById(R.id.text_dose_alarm_info);
		m_TextCoinReapplyHeader = (TextView) findViewById(R.id.text_reapply_alarm_header);
		m_TextCoinReapplyInfo = (TextView) findViewById(R.id.text_reapply_alarm_info);

		// Reads Name straight from CurrentUser, so CurrentUser must already be set when this
		// screen is created.
		m_TextViewUserName.setText(DorsalorApplication.CurrentUser.Name);

		m_ButtonNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forward moves set the swipe direction to left; onBackPressed sets it to right.
				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

				// Show Disclaimer
				Intent intent = new Intent(v.getContext(), InfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TITLE_HEADER", getString(R.string.menu_item_disclaimer));
				intent.putExtra("HEADER", getString(R.string.menu_item_disclaimer));
				intent.putExtra("ANALYTICS_TITLE", "Disclaimer");
				// The disclaimer text is read from the raw resource on every press and sent as one
				// string extra.
				intent.putExtra("TEXT", Utils.readRawFile(getBaseContext(), R.raw.disclaimer_sunsense_en));
				intent.putExtra("SHOW_OK_BUTTON", true);

				intent.putExtra("CLASS", m_Class);
				// With FOR_RESULT set, InfoActivity's reply comes back to onActivityResult under
				// REQUEST_CODE_SHOW_DISCLAIMER.
				intent.putExtra("FOR_RESULT", true);

				startActivityForResult(intent, GlobalConstants.REQUEST_CODE_SHOW_DISCLAIMER);

			}
		});

		m_ImageDailyOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.logEvent("Action", "Daily Reminder");
				// The daily reminder flips on its own and does not touch any other flag.
				DorsalorApplication.CurrentAccount.DailyReminder = !DorsalorApplication.CurrentAccount.DailyReminder;
				loadData();
			}
		});

		m_ImageProtectionOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.logEvent("Action", "Protection Alert");
				DorsalorApplication.CurrentAccount.ProtectionAlert = !DorsalorApplication.CurrentAccount.ProtectionAlert;
				// Any tap on an account alert clears both device alerts, and the device handlers
				// below clear both account alerts, so the two groups are never on together. For
				// example, with ProtectionAlert true, tapping the dose alert leaves
				// DeviceDoseAlert true and ProtectionAlert false.
				DorsalorApplication.CurrentUser.DeviceDoseAlert = false;
				DorsalorApplication.CurrentUser.DeviceReapplyAlert = false;
				loadData();
			}
		});

		m_ImageSunscreenOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.logEvent("Action", "Sunscreen Alert");
				DorsalorApplication.CurrentAccount.SunscreenAlert = !DorsalorApplication.CurrentAccount.SunscreenAlert;
				DorsalorApplication.CurrentUser.DeviceDoseAlert = false;
				DorsalorApplication.CurrentUser.DeviceReapplyAlert = false;
				loadData();
			}
		});

		m_ImageCoinDoseAlert.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the account toggles, the device toggles log no analytics event.
				DorsalorApplication.CurrentUser.DeviceDoseAlert = !DorsalorApplication.CurrentUser.DeviceDoseAlert;
				DorsalorApplication.CurrentAccount.ProtectionAlert = false;
				DorsalorApplication.CurrentAccount.SunscreenAlert = false;
				loadData();
			}
		});

		m_ImageReapplyAlert.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DorsalorApplication.CurrentUser.DeviceReapplyAlert = !DorsalorApplication.CurrentUser.DeviceReapplyAlert;
				DorsalorApplication.CurrentAccount.ProtectionAlert = false;
				DorsalorApplication.CurrentAccount.SunscreenAlert = false;
				loadData();
			}
		});

		DorsalorApplication.logScreen(this, "User Settings");
	}

	/**
	 * Redraws all five checkboxes from the shared flags, then applies DeviceType. The DeviceType
	 * block runs after the flag checks so that it can override them.
	 */
	private void loadData() {
		if (DorsalorApplication.CurrentAccount.DailyReminder) m_ImageDailyOn.setImageResource(R.drawable.check_on);
		else m_ImageDailyOn.setImageResource(R.drawable.check_off);

		if (DorsalorApplication.CurrentAccount.SunscreenAlert) m_ImageSunscreenOn.setImageResource(R.drawable.check_on);
		else m_ImageSunscreenOn.setImageResource(R.drawable.check_off);

		if (DorsalorApplication.CurrentAccount.ProtectionAlert) m_ImageProtectionOn.setImageResource(R.drawable.check_on);
		else m_ImageProtectionOn.setImageResource(R.drawable.check_off);

		if (DorsalorApplication.CurrentUser.DeviceDoseAlert) m_ImageCoinDoseAlert.setImageResource(R.drawable.check_on);
		else m_ImageCoinDoseAlert.setImageResource(R.drawable.check_off);

		if (DorsalorApplication.CurrentUser.DeviceReapplyAlert) m_ImageReapplyAlert.setImageResource(R.drawable.check_on);
		else m_ImageReapplyAlert.setImageResource(R.drawable.check_off);

		// With DeviceType 0, both device images are forced to check_off even when their flags are
		// true; say DeviceDoseAlert true draws check_on first, then check_off. The images are also
		// disabled, so taps no longer run their listeners.
		if (DorsalorApplication.CurrentUser.DeviceType == 0) {
			// None, grey out
			m_ImageCoinDoseAlert.setImageResource(R.drawable.check_off);
			m_ImageReapplyAlert.setImageResource(R.drawable.check_off);

			m_TextCoinTypeHeader.setTextColor(Color.parseColor("#666666"));
			m_TextCoinDoseHeader.setTextColor(Color.parseColor("#666666"));
			m_TextCoinDoseInfo.setTextColor(Color.parseColor("#666666"));
			m_TextCoinReapplyHeader.setTextColor(Color.parseColor("#666666"));
			m_TextCoinReapplyInfo.setTextColor(Color.parseColor("#666666"));

			m_ImageCoinDoseAlert.setEnabled(false);
			m_ImageReapplyAlert.setEnabled(false);
		}
		// DeviceType 1 puts the classic strings in the coin texts. Any other value keeps the texts
		// from the layout.
		if (DorsalorApplication.CurrentUser.DeviceType == 1) {
			// Classic
			m_TextCoinTypeHeader.setText(getString(R.string.text_coin_classic_notifications));
			m_TextCoinDoseHeader.setText(getString(R.string.text_dose_alarm));
			m_TextCoinDoseInfo.setText(getString(R.string.text_dose_alarm_explanation));
			m_TextCoinReapplyHeader.setText(getString(R.string.text_reapply_sunscreen));
			m_TextCoinReapplyInfo.setText(getString(R.string.text_reapply_sunscreen_explanation));
		}
	}

	/**
	 * Handles the outcome of the account creation started in onActivityResult.
	 */
	private BroadcastReceiver	m_Receiver	= new BroadcastReceiver() {
												@Override
												public void onReceive(Context context, Intent intent) {
													// Runs for both actions and closes the progress
													// dialog opened before the service started.
													hideProgress();
													// The filter admits only two actions, so anything
													// other than CREATE_ACCOUNT_OK is treated as
													// CREATE_ACCOUNT_FAILED.
													if (intent.getAction().equals("CREATE_ACCOUNT_OK")) {
														DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
														boolean isNewAccount = intent.getBooleanExtra("IS_NEW_ACCOUNT", false);
														UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
														// The tutorial preference follows IS_NEW_ACCOUNT and
														// becomes false when that extra is missing.
														preferences.putBoolean(GlobalConstants.PREF_KEY_SHOW_TUTORIAL, isNewAccount);

														Intent actIntent = null;
														// Chooses the next screen. SunSense with a
														// standalone user goes to PlanningActivity, SunSense
														// with any other user goes to CoinActivity, and the
														// non-SunSense case goes to PlanningActivity.
														if (Utils.isSunSense(getBaseContext())) {
															if (Utils.isCurrentUserStandalone(getBaseContext())) {
																// Standalone device: display planning screen
																actIntent = new Intent(getBaseContext(), PlanningActivity.class);
															} else {
																// Other device: display coin screen
																actIntent = new Intent(getBaseContext(), CoinActivity.class);
															}
														} else {
															// Account: display planning screen
															actIntent = new Intent(getBaseContext(), PlanningActivity.class);
														}
														actIntent.putExtra("FROM_NEW_USER", true);
														actIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(actIntent);
														// Finishing removes this sign-up screen, so back
														// does not return to it.
														finish();
													} else {
														String msg = intent.getStringExtra("MSG");
														// The failure text comes from the broadcast's MSG
														// extra.
														showToast(msg, Toast.LENGTH_SHORT);
													}
												}
											};

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();

		filter.addAction("CREATE_ACCOUNT_OK");
		filter.addAction("CREATE_ACCOUNT_FAILED");

		// The receiver is registered only while the activity is resumed, so a broadcast sent while
		// it is paused is not handled here.
		registerReceiver(m_Receiver, filter);

		// Reloading on every resume keeps the checkboxes in step with the shared flags after
		// returning from another screen.
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Closing progress on pause prevents an open dialog from outliving the visible screen.
		hideProgress();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the empty catch ignores that.
		try {
			unregisterReceiver(m_Receiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any other request code or result, such as the user backing out of the disclaimer, falls
		// to the toast that asks them to finish it.
		if (requestCode == GlobalConstants.REQUEST_CODE_SHOW_DISCLAIMER && resultCode == Activity.RESULT_OK) {
			// Disclaimer accepted. Continue.

			// Check if there is connectivity:
			if (!Utils.isNetworkAvailable(getBaseContext())) {
				showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
				return;
			}

			DorsalorApplication.logEvent("Action", "Create User Finish");

			// Show progress, and call service
			showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

			// Start account creation service:
			Intent addIntent = new Intent(this.getBaseContext(), DorsalorService.class);
			// The service gets its task from the CREATE_ACCOUNT category, and the intent carries
			// no extras.
			addIntent.addCategory("CREATE_ACCOUNT");
			startService(addIntent);
		} else {
			showToast(getString(R.string.text_finish_disclaimer), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onBackPressed() {
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
		Intent intent = null;
		// The back target depends on the showSunSenseCoinScreen resource flag: CoinTypeActivity
		// when it is true, CreateUserSkintypeActivity otherwise.
		if (getResources().getBoolean(R.bool.showSunSenseCoinScreen)) {
			// Coin screen enabled: go to CoinType screen
			intent = new Intent(getBaseContext(), CoinTypeActivity.class);
		} else {
			// Otherwise go to SkinType screen
			intent = new Intent(getBaseContext(), CreateUserSkintypeActivity.class);
		}
		// CLEAR_TOP brings back an earlier instance of the target screen if one is still in the
		// stack, and finish then closes this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
