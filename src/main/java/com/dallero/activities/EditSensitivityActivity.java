/*
 * Edits the sensitivity of the user held in DorsalorApplication.CurrentUser with a slider, then
 * either saves it through a service round trip or hands it back to the editing screen. onResume
 * picks the mode from the launch intent's extras, registers the result receiver only in save mode,
 * and calls loadData to fill the slider; onPause unregisters it. Save writes the slider value into
 * CurrentUser before branching. Every exit uses a CLEAR_TOP intent whose target is chosen from the
 * same extras.
 */
package com.dallero.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.DorsalorSliderView;

/**
 * Lets the selected user adjust their sensitivity on a slider. When opened with FROM_PLANNING or
 * FROM_EXPERIENCE_QUESTION, Save sends the change to DorsalorService and waits for its broadcast.
 * Otherwise it returns to EditUserActivity.
 */
public class EditSensitivityActivity extends BaseActivity {
    private UtilsSharedPreferences m_Pref;

    private DorsalorSliderView m_Slider;
    private Button m_ButtonSave;

    private int m_Sensitivity = 0;

    /**
     * Registered only in save mode. Any broadcast first hides the progress dialog. The filter
     * admits only UPDATE_USER_OK and UPDATE_USER_FAILED, so every action other than UPDATE_USER_OK
     * is handled as a failure and shows the service's MSG extra.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            hideProgress();

            Utils.log("RECEIVED GOT " + intent.getAction());

            if (intent.getAction().equals("UPDATE_USER_OK")) {
                showToast(getString(R.string.text_edit_user_updated), Toast.LENGTH_SHORT);
                // Leaves through onBackPressed, so a successful save returns to the screen that
                // opened this one.
                onBackPressed();
            } else {
                String msg = intent.getStringExtra("MSG");
                showToast(msg, Toast.LENGTH_SHORT);
                checkAuth();
            }
        }
    };

    /*
         * Override Methods
         */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sensitivity);

        initLayout("EditSensitivityActivity", this);

        getHeader().setTitle(getString(R.string.text_edit_user_activity));
        getHeader().setMenuButtonVisible(View.GONE);
        getHeader().setBackButton(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_Pref = new UtilsSharedPreferences(getBaseContext());
        m_Slider = (DorsalorSliderView) findViewById(R.id.slider);

        m_ButtonSave = (Button) findViewById(R.id.button_save);
        m_ButtonSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The service intent below carries no user data, only the UPDATE_USER category, so
                // the new value reaches the rest of the app only through the shared CurrentUser.
                DorsalorApplication.CurrentUser.Sensitivity = m_Slider.getSensitivity();

                DorsalorApplication.logEvent("Action", "Sensitivity", DorsalorApplication.CurrentUser.Sensitivity + "");

                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
                if (getIntent().hasExtra("FROM_PLANNING") || getIntent().hasExtra("FROM_EXPERIENCE_QUESTION")) {
                    // Stays up until the receiver's hideProgress or onPause dismisses it.
                    showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

                    Intent i = new Intent(getBaseContext(), DorsalorService.class);
                    i.addCategory("UPDATE_USER");
                    startService(i);
                } else {

                    // CLEAR_TOP brings back the existing EditUserActivity and drops the activities
                    // above it. CurrentUser keeps the new value for that screen to save.
                    Intent i = new Intent(EditSensitivityActivity.this.getBaseContext(), EditUserActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }

            }
        });

        DorsalorApplication.logScreen(this, "Edit Sensitivity");
    }

    /**
     * With FROM_PLANNING or FROM_EXPERIENCE_QUESTION, replaces CurrentUser with the stored copy of
     * the selected user. From EditUserActivity it keeps the user being edited, with its unsaved
     * edits. With no stored account the user is logged out and the slider is left untouched.
     */
    private void loadData() {
        String uuid = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");

        AccountData acc = new AccountRepository(getBaseContext()).getAccount();
        if (acc == null) {
            logOut();
            return;
        }

        if (getIntent().hasExtra("FROM_PLANNING") || getIntent().hasExtra("FROM_EXPERIENCE_QUESTION"))
            DorsalorApplication.CurrentUser = acc.getUser(uuid);

        // Runs on every resume, so coming back to this screen resets the slider to CurrentUser's
        // value and drops a slider move that was not saved.
        m_Slider.setIndicator(DorsalorApplication.CurrentUser.Sensitivity);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getIntent().hasExtra("FROM_PLANNING") || getIntent().hasExtra("FROM_EXPERIENCE_QUESTION")) {
            m_ButtonSave.setText(getString(R.string.button_save));

            IntentFilter filter = new IntentFilter();
            filter.addAction("UPDATE_USER_OK");
            filter.addAction("UPDATE_USER_FAILED");
            // Paired with unregisterReceiver in onPause, so the receiver only listens while the
            // screen is in the foreground.
            registerReceiver(m_Receiver, filter);
        } else {
            m_ButtonSave.setText(getString(R.string.button_ok));
        }

        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            hideProgress();
            // In plain mode nothing was registered, so this throws IllegalArgumentException, which
            // the empty catch absorbs.
            unregisterReceiver(m_Receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {

        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;

        Intent i;

        // FROM_PLANNING is tested first, so it wins when both extras are present.
        if (getIntent().hasExtra("FROM_PLANNING")) {
            i = new Intent(EditSensitivityActivity.this.getBaseContext(), PlanningActivity.class);
        } else if (getIntent().hasExtra("FROM_EXPERIENCE_QUESTION")) {
            i = new Intent(EditSensitivityActivity.this.getBaseContext(), CoinActivity.class);
        } else {
            i = new Intent(EditSensitivityActivity.this.getBaseContext(), EditUserActivity.class);
        }

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
