/*
 * Lets the account change its alert settings and sends them to DorsalorService for upload.
 * onResume registers m_Receiver and calls loadData, which reads the account from AccountRepository
 * into the toggle fields. Each click handler flips its field, writes it into m_Account or the
 * selected user, and redraws through updateButtons. The account-level sunscreen and protection
 * alerts exclude the per-device dose and reapply alerts: toggling either kind clears the other.
 * Save only starts the service; alarms are set or deleted, and the screen returns to Settings,
 * only when the success broadcast arrives.
 */
package com.dallero.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.alarm.DorsalorAlarms;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

/**
 * Edits two groups of alert settings. Sunscreen, protection and daily reminder belong to the
 * account, while the dose and reapply alerts belong to each user's device. Save applies the local
 * alarms first, then asks DorsalorService to upload the account, and the result comes back through
 * m_Receiver.
 */
public class NotificationsActivity extends BaseActivity
{
    // Layout
    private ImageView m_ImageSunscreenOn;
    private ImageView m_ImageProtectionOn;
    private ImageView m_ImageDailyOn;
    private ImageView m_ImageCoinDoseAlert;
    private ImageView m_ImageReapplyAlert;
    private Button m_ButtonSave;
    private TextView m_TextCoinDoseHeader;
    private TextView m_TextCoinDoseInfo;
    private TextView m_TextCoinReapplyHeader;
    private TextView m_TextCoinReapplyInfo;
    private TextView m_TextCoinTypeHeader;
    private Spinner m_UsersSpinner;

    // Control variables
    private UserData m_CurrentUser;
    /**
     * The one account object the toggles change; m_CurrentUser is an entry of its Users list, so
     * writes through m_CurrentUser also land in m_Account.
     */
    private AccountData m_Account;
    private UtilsSharedPreferences m_Pref;
    /**
     * Working copies of the five switches. updateButtons draws from these rather than from
     * m_Account, so each click handler sets both the field and the data object.
     */
    private boolean m_Sunscreen = false;
    private boolean m_Protection = false;
    private boolean m_Reminder = false;
    private boolean m_CoinDoseAlert = false;
    private boolean m_ReapplyAlert = false;

    // Broadcast receiver
    private BroadcastReceiver m_Receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The progress dialog opened by Save is closed for both outcomes.
            hideProgress();
            // Only the two actions registered in onResume reach this receiver, so any action other
            // than OK is the FAILED one, which carries its error text in the MSG extra.
            if(intent.getAction().equals("UPDATE_ACCOUNT_WITH_USERS_OK"))
            {
                // Set alarms, now that the service has stored the saved account they read
                if (!m_Reminder) DorsalorAlarms.deleteNotificationsByType(getBaseContext(), GlobalConstants.NOTIFICATION_DAILY);
                else DorsalorAlarms.setupDailyAlarm(NotificationsActivity.this.getBaseContext());

                // Each disabled type has its notifications removed; saveNotifications runs once if
                // either type stays on, and is not called when both are off.
                if(!m_Sunscreen) DorsalorAlarms.deleteNotificationsByType(getBaseContext(), GlobalConstants.NOTIFICATION_SUNSCREEN);
                if(!m_Protection) DorsalorAlarms.deleteNotificationsByType(getBaseContext(), GlobalConstants.NOTIFICATION_PROTECTION);
                if(m_Protection || m_Sunscreen) DorsalorAlarms.saveNotifications(getBaseContext());

                // The toast is shown before goBack finishes this activity.
                showToast(getString(R.string.text_settings_saved), Toast.LENGTH_SHORT);
                goBack();
            }
            else
            {
                String msg = intent.getStringExtra("MSG");
                showToast(msg, Toast.LENGTH_SHORT);
                // After a failure the screen stays open, the edits remain in m_Account, and
                // checkAuth is called.
                checkAuth();
            }
        }
    };

    //region ACTIVITY

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Init super
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_notifications);
        initLayout("NotificationsActivity", this);

        // Header
        getHeader().setTitle(getString(R.string.text_notifications_activity));
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        getHeader().setBackButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        // Init layout
        m_ButtonSave = (Button) findViewById(R.id.button_save);
        m_ImageSunscreenOn = (ImageView) findViewById(R.id.image_on_sunscreen);
        m_ImageProtectionOn = (ImageView) findViewById(R.id.image_on_protection);
        m_ImageDailyOn = (ImageView) findViewById(R.id.image_on_daily);
        m_ImageCoinDoseAlert = (ImageView) findViewById(R.id.image_coin_dose_alert);
        m_ImageReapplyAlert = (ImageView) findViewById(R.id.image_coin_reapply_alert);
        m_UsersSpinner = (Spinner) findViewById(R.id.users_spinner);
        m_TextCoinTypeHeader = (TextView) findViewById(R.id.coin_classic_notification_text);
        m_TextCoinDoseHeader = (TextView) findViewById(R.id.text_dose_alarm_header);
        m_TextCoinDoseInfo = (TextView) findViewById(R.id.text_dose_alarm_info);
        m_TextCoinReapplyHeader = (TextView) findViewById(R.id.text_reapply_alarm_header);
        m_TextCoinReapplyInfo = (TextView) findViewById(R.id.text_reapply_alarm_info);

        // Set alarms
        m_ImageDailyOn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the daily flag changes here; unlike the sunscreen and protection handlers,
                // this leaves the device alerts alone.
                m_Reminder = !m_Reminder;
                m_Account.DailyReminder = m_Reminder;
                DorsalorApplication.logEvent("Action", "Daily reminder", "" + m_Reminder);
                updateButtons();
            }
        });
        m_ImageProtectionOn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_Protection = !m_Protection;
                m_Account.ProtectionAlert = m_Protection;
                DorsalorApplication.logEvent("Action", "Protection alert", "" + m_Protection);
                // Toggling protection on or off turns off the dose and reapply alerts for every
                // user, not just the one selected in the spinner.
                m_CoinDoseAlert = false;
                m_ReapplyAlert = false;
                clearUserNotifications();
                updateButtons();
            }
        });
        m_ImageSunscreenOn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_Sunscreen = !m_Sunscreen;
                m_Account.SunscreenAlert = m_Sunscreen;
                DorsalorApplication.logEvent("Action", "Sunscreen alert", "" + m_Sunscreen);
                // This clears the stored device flags for all users. The local m_CoinDoseAlert and
                // m_ReapplyAlert fields are cleared with them.
                m_CoinDoseAlert = false;
                m_ReapplyAlert = false;
                clearUserNotifications();
                updateButtons();
            }
        });
        m_ButtonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no network only a toast is shown; the edits stay in memory and nothing is
                // uploaded.
                if (Utils.isNetworkAvailable(getBaseContext()))
                {
                    // Update account
                    DorsalorApplication.logEvent("Action", "Save Account");
                    showProgress(getString(R.string.text_progress_wait),
                            getString(R.string.text_progress_contacting), false);
                    // The request is identified only by its category and carries no extras. The
                    // edited values live in m_Account, the instance loadData also assigned to
                    // DorsalorApplication.CurrentAccount.
                    Intent intent = new Intent(getBaseContext(), DorsalorService.class);
                    intent.addCategory("UPDATE_ACCOUNT_WITH_USERS");
                    startService(intent);
                } else {
                    showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
                }
            }
        });

        m_ImageCoinDoseAlert.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggling the dose alert either way turns both account-level alerts off, then
                // flips the flag only for the user chosen in the spinner. Example: with sunscreen
                // on and dose off, one click gives sunscreen off, protection off, dose on.
                m_Sunscreen = false;
                m_Protection = false;
                m_Account.SunscreenAlert = m_Sunscreen;
                m_Account.ProtectionAlert = m_Protection;
                m_CoinDoseAlert = !m_CoinDoseAlert;
                m_CurrentUser.DeviceDoseAlert = m_CoinDoseAlert;
                updateButtons();
            }
        });
        m_ImageReapplyAlert.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same exclusion as the dose alert handler, applied to the selected user's reapply
                // flag.
                m_Sunscreen = false;
                m_Protection = false;
                m_Account.SunscreenAlert = m_Sunscreen;
                m_Account.ProtectionAlert = m_Protection;
                m_ReapplyAlert = !m_ReapplyAlert;
                m_CurrentUser.DeviceReapplyAlert = m_ReapplyAlert;
                updateButtons();
            }
        });

        // Set analytics
        DorsalorApplication.logScreen(this, "Edit Notifications");
    }

    @Override
    public void onPause()
    {
        // Init super
        super.onPause();

        // Hide progress and unregister receiver
        hideProgress();
        // unregisterReceiver throws if the receiver is not registered, and the empty catch keeps
        // onPause from failing then. Because the receiver is removed here, results broadcast while
        // the activity is paused are not received.
        try {
            unregisterReceiver(m_Receiver);
        } catch (Exception ex) { }
    }

    @Override
    public void onResume()
    {
        // Init super
        super.onResume();

        // Register process receiver
        IntentFilter filter = new IntentFilter();
        // One receiver handles both outcomes of the save request.
        filter.addAction("UPDATE_ACCOUNT_WITH_USERS_OK");
        filter.addAction("UPDATE_ACCOUNT_WITH_USERS_FAILED");
        // The receiver is registered before loadData. loadData runs on every resume and rereads
        // the account, so toggle states not yet saved are replaced by the stored ones.
        registerReceiver(m_Receiver, filter);

        // Load data
        loadData();
    }

    //endregion

    //region METHODS

    private void updateButtons()
    {
        // Each check image is drawn from its field alone, so images match the flags only if
        // callers invoke this after changing a flag.
        if(m_Sunscreen) m_ImageSunscreenOn.setImageResource(R.drawable.check_on);
        else m_ImageSunscreenOn.setImageResource(R.drawable.check_off);

        if(m_Protection) m_ImageProtectionOn.setImageResource(R.drawable.check_on);
        else m_ImageProtectionOn.setImageResource(R.drawable.check_off);

        if(m_Reminder) m_ImageDailyOn.setImageResource(R.drawable.check_on);
        else m_ImageDailyOn.setImageResource(R.drawable.check_off);

        if(m_CoinDoseAlert) m_ImageCoinDoseAlert.setImageResource(R.drawable.check_on);
        else m_ImageCoinDoseAlert.setImageResource(R.drawable.check_off);

        if(m_ReapplyAlert) m_ImageReapplyAlert.setImageResource(R.drawable.check_on);
        else m_ImageReapplyAlert.setImageResource(R.drawable.check_off);
    }

    /**
     * Copies the stored flags into the toggle fields and binds the user list. The toggles then
     * edit m_Account and its users directly, and this same instance is published as
     * DorsalorApplication.CurrentAccount.
     */
    private void loadData()
    {
        // Init shared preferences
        m_Pref = new UtilsSharedPreferences(getBaseContext());

        // Load notifications booleans from database
        AccountRepository accountRepository = new AccountRepository(getBaseContext());
        // A new account object is read each time. Assigning it to
        // DorsalorApplication.CurrentAccount shares this same instance, so the edits made on this
        // screen are visible through it.
        m_Account = accountRepository.getAccount();
        DorsalorApplication.CurrentAccount = m_Account;
        m_Sunscreen = m_Account.SunscreenAlert;
        m_Protection = m_Account.ProtectionAlert;
        m_Reminder = m_Account.DailyReminder;
        // The first user is the default until the spinner reports a selection; an empty Users list
        // would throw here.
        m_CurrentUser = m_Account.Users.get(0);
        m_CoinDoseAlert = m_CurrentUser.DeviceDoseAlert;
        m_ReapplyAlert = m_CurrentUser.DeviceReapplyAlert;

        // Init users
        ArrayAdapter<UserData> userDataArrayAdapter = new ArrayAdapter<>(NotificationsActivity.this, R.layout.user_spinner_item, m_Account.Users);
        userDataArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        m_UsersSpinner.setAdapter(userDataArrayAdapter);
        // Android calls onItemSelected for the initial selection once the spinner is laid out, as
        // well as on each later change.
        m_UsersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Update current user
                m_CurrentUser = (UserData) m_UsersSpinner.getSelectedItem();

                // Show or hide based on user type
                if (m_CurrentUser.DeviceType == 0) {
                    // No device
                    m_ImageCoinDoseAlert.setImageResource(R.drawable.check_off);
                    m_ImageReapplyAlert.setImageResource(R.drawable.check_off);

                    m_TextCoinTypeHeader.setTextColor(Color.parseColor("#666666"));
                    m_TextCoinDoseHeader.setTextColor(Color.parseColor("#666666"));
                    m_TextCoinDoseInfo.setTextColor(Color.parseColor("#666666"));
                    m_TextCoinReapplyHeader.setTextColor(Color.parseColor("#666666"));
                    m_TextCoinReapplyInfo.setTextColor(Color.parseColor("#666666"));

                    // Set variables
                    m_CoinDoseAlert = false;
                    m_ReapplyAlert = false;

                    // Disable image clicks
                    m_ImageCoinDoseAlert.setEnabled(false);
                    m_ImageReapplyAlert.setEnabled(false);

                    m_TextCoinTypeHeader.setText(getString(R.string.text_coin_bt_notifications));
                    m_TextCoinDoseHeader.setText(getString(R.string.text_dose_alarm_bt));
                    m_TextCoinDoseInfo.setText(getString(R.string.text_dose_alarm_explanation_bt));
                    m_TextCoinReapplyHeader.setText(getString(R.string.text_reapply_sunscreen));
                    m_TextCoinReapplyInfo.setText(getString(R.string.text_reapply_sunscreen_explanation_bt));
                } else {
                    // Enable image clicks
                    m_ImageCoinDoseAlert.setEnabled(true);
                    m_ImageReapplyAlert.setEnabled(true);

                    m_TextCoinTypeHeader.setTextColor(Color.parseColor("#000000"));
                    m_TextCoinDoseHeader.setTextColor(getResources().getColor(R.color.colorGray));
                    m_TextCoinDoseInfo.setTextColor(getResources().getColor(R.color.colorGray));
                    m_TextCoinReapplyHeader.setTextColor(getResources().getColor(R.color.colorGray));
                    m_TextCoinReapplyInfo.setTextColor(getResources().getColor(R.color.colorGray));

                    // With a device, the local flags are reloaded from the selected user, so
                    // switching users shows that user's own settings.
                    m_CoinDoseAlert = m_CurrentUser.DeviceDoseAlert;
                    m_ReapplyAlert = m_CurrentUser.DeviceReapplyAlert;

                    // Types 1 and 2 pick one of two label sets. Any other nonzero type enables the
                    // rows but keeps whichever labels were set last.
                    if (m_CurrentUser.DeviceType == 1) {
                        m_TextCoinTypeHeader.setText(getString(R.string.text_coin_classic_notifications));
                        m_TextCoinDoseHeader.setText(getString(R.string.text_dose_alarm));
                        m_TextCoinDoseInfo.setText(getString(R.string.text_dose_alarm_explanation));
                        m_TextCoinReapplyHeader.setText(getString(R.string.text_reapply_sunscreen));
                        m_TextCoinReapplyInfo.setText(getString(R.string.text_reapply_sunscreen_explanation));
                    }
                    else if (m_CurrentUser.DeviceType == 2) {
                        m_TextCoinTypeHeader.setText(getString(R.string.text_coin_bt_notifications));
                        m_TextCoinDoseHeader.setText(getString(R.string.text_dose_alarm_bt));
                        m_TextCoinDoseInfo.setText(getString(R.string.text_dose_alarm_explanation_bt));
                        m_TextCoinReapplyHeader.setText(getString(R.string.text_reapply_sunscreen));
                        m_TextCoinReapplyInfo.setText(getString(R.string.text_reapply_sunscreen_explanation_bt));
                    }
                }

                // The redraw comes after the flags are set, so the check images match the selected
                // user.
                updateButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set buttons
        updateButtons();
    }

    /**
     * Sets the swipe direction for the transition, then opens Settings with CLEAR_TOP, so an
     * existing Settings in the back stack is brought forward with the activities above it removed.
     * Finally this activity finishes.
     */
    private void goBack()
    {
        // Go back to Settings
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void clearUserNotifications()
    {
        // Covers every user in the account, including those not selected. It changes memory only,
        // until Save uploads the account.
        for(UserData userData : m_Account.Users)
        {
            userData.DeviceDoseAlert = false;
            userData.DeviceReapplyAlert = false;
        }
    }

    //endregion

    //region EVENTS

    @Override
    public void onBackPressed()
    {
        // An open drawer is closed first, so a second back press is needed to leave.
        if(isDrawerOpen()) hideDrawer();
        else goBack();
    }

    //endregion
}
