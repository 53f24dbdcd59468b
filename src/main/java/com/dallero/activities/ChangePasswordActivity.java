/*
 * Lets the signed-in account set a new password. The save button checks the two fields. If they
 * pass and a network is available, it puts a fresh AccountData with the new password and the
 * stored email into the shared DorsalorApplication.CurrentAccount and starts DorsalorService with
 * the UPDATE_ACCOUNT_LOGIN category. The result comes back as an UPDATE_ACCOUNT_LOGIN_OK or
 * UPDATE_ACCOUNT_LOGIN_FAILED broadcast. Those are only received between onResume and onPause,
 * when the receiver is registered. Every way out of the screen goes to SettingsActivity.
 */
package com.dallero.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Read only for the stored email when a save is sent.
     */
    private UtilsSharedPreferences m_Pref;

    private EditText m_EditPassword1;
    private EditText m_EditPassword2;

    private Button m_ButtonSave;


    /**
     * Handles the service result. Progress is hidden for either action. Any action other than
     * UPDATE_ACCOUNT_LOGIN_OK is treated as failure: its MSG extra is shown, then checkAuth runs.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            if (intent.getAction().equals("UPDATE_ACCOUNT_LOGIN_OK")) {
                showToast(getString(R.string.text_change_password_pwd_changed), Toast.LENGTH_SHORT);
                onBackPressed();
            } else {
                String s_Msg = intent.getStringExtra("MSG");
                showToast(s_Msg, Toast.LENGTH_SHORT);
                checkAuth();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        initLayout("ChangePasswordActivity", this);

        getHeader().setTitle(getString(R.string.text_change_password_activity_name));
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_Pref = new UtilsSharedPreferences(getBaseContext());

        m_ButtonSave = (Button) findViewById(R.id.button_save);
        m_EditPassword1 = (EditText)findViewById(R.id.editText_password_one);
        m_EditPassword2 = (EditText)findViewById(R.id.editText_password_two);

        m_ButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s_Pwd1 = m_EditPassword1.getText().toString();
                String s_Pwd2 = m_EditPassword2.getText().toString();

                // The checks run in this order, so only one warning shows. An empty field comes
                // first, then a mismatch, then the length. Example: two equal 7-character entries
                // pass the first two checks and get the too-short warning; 8 characters pass.
                if (s_Pwd1.equals("") || s_Pwd2.equals("")) {
                    showToast(getString(R.string.text_profile_warning_password_required), Toast.LENGTH_SHORT);
                } else if (!s_Pwd1.equals(s_Pwd2)) {
                    showToast(getString(R.string.text_profile_warning_password_not_equal), Toast.LENGTH_SHORT);
                } else if (s_Pwd1.length() < 8) {
                    showToast(getString(R.string.text_profile_warning_password_too_short), Toast.LENGTH_SHORT);
                } else {
                    // Without a network nothing is changed or sent; only a toast is shown.
                    if (Utils.isNetworkAvailable(getBaseContext())) {
                        String s_Email = m_Pref.getString(GlobalConstants.PREF_KEY_EMAIL, "");
                        // The intent below carries only a category, so the new password and the
                        // email from preferences reach the service through this shared static
                        // field. The field is replaced by a new AccountData on every save.
                        DorsalorApplication.CurrentAccount = new AccountData();
                        DorsalorApplication.CurrentAccount.Password = s_Pwd1;
                        DorsalorApplication.CurrentAccount.Email = s_Email;

                        // Stays up until the receiver hides it when either result broadcast
                        // arrives.
                        showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

                        Intent intent = new Intent(getBaseContext(), DorsalorService.class);
                        intent.addCategory("UPDATE_ACCOUNT_LOGIN");
                        startService(intent);
                    } else {
                        showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        DorsalorApplication.logScreen(this, "Change Password");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so results that arrive while the screen is
        // paused are not handled.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_ACCOUNT_LOGIN_OK");
        intentFilter.addAction("UPDATE_ACCOUNT_LOGIN_FAILED");
        registerReceiver(m_Receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any exception from unregistering is swallowed, so pausing always goes on.
        try {
            unregisterReceiver(m_Receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Used by the header button, the system back key and a successful save. It sets the right
        // swipe direction, opens SettingsActivity with CLEAR_TOP and finishes this screen.
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
