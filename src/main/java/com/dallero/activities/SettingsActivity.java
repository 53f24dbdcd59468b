/*
 * Shows the settings screen for the stored account. onResume reloads the account from
 * AccountRepository into m_Account, adjusts the email label, button texts and version line, then
 * registers m_Receiver for replies from the account service. Navigation buttons set the global
 * SwipeDirection, start another activity with FLAG_ACTIVITY_CLEAR_TOP and finish this one.
 * Delete-account and get-my-data go through a confirmation dialog, show progress and start
 * DorsalorService with a category naming the job; the service's broadcast reply reaches
 * m_Receiver, which hides the progress. onPause hides progress and unregisters the receiver, so
 * replies are handled only between onResume and onPause.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class SettingsActivity extends BaseActivity {
    private UtilsSharedPreferences m_Pref;

    private TextView m_Textversion;
    private TextView m_TextEmail;
    private Button m_ButtonEditUsers;
    private Button m_ButtonEditNotifications;
    private Button m_ButtonSignUpOrOut;
    private Button m_ButtonChangePassword;
    private Button m_ButtonGetMyData;
    private Button m_ButtonChangeConsent;
    private Button m_ButtonDeleteAccount;

    /**
     * Account read by loadData on each resume. The sign-up/out button chooses its action from this
     * account's Email, so it reflects the state at the last resume, not the repository's current
     * value.
     */
    private AccountData m_Account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        initLayout("SettingsActivity", this);

        getHeader().setTitle(getString(R.string.text_settings_activity));

        m_Textversion = (TextView) findViewById(R.id.text_version);
        m_TextEmail = (TextView) findViewById(R.id.text_email);
        m_ButtonEditUsers = (Button) findViewById(R.id.button_edit_users);
        m_ButtonEditNotifications = (Button) findViewById(R.id.button_edit_notifications);
        m_ButtonSignUpOrOut = (Button) findViewById(R.id.button_sign_up_or_out);
        m_ButtonChangePassword = (Button) findViewById(R.id.button_change_password);
        m_ButtonGetMyData = (Button) findViewById(R.id.button_get_my_data);
        m_ButtonChangeConsent = (Button) findViewById(R.id.button_change_consent);
        m_ButtonDeleteAccount = (Button) findViewById(R.id.button_delete_account);

        // Each navigation button follows the same steps: log the action, set SwipeDirection to
        // LEFT for a forward move, start the target with FLAG_ACTIVITY_CLEAR_TOP, and finish this
        // activity.
        m_ButtonChangeConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "Change consent");
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent intent = new Intent(v.getContext(), ConsentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        m_ButtonDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "Delete account");
                showDeleteAccountDialog();
            }
        });

        m_ButtonGetMyData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGetMyDataDialog();
            }
        });

        m_ButtonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "Change password");
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent intent = new Intent(v.getContext(), ChangePasswordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        m_ButtonEditUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "Edit users");
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent intent = new Intent(v.getContext(), EditUsersActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        m_ButtonEditNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "Edit notifications");
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent intent = new Intent(v.getContext(), NotificationsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        m_ButtonSignUpOrOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid email means a signed-in account, so the button signs out through a
                // confirmation dialog. Otherwise the account is a guest and the button opens
                // account creation. Unlike the other navigation buttons, this branch doesn't call
                // finish.
                if (Utils.isValidEmail(m_Account.Email)) {
                    DorsalorApplication.logEvent("Action", "Sign out");
                    makeSignOutDialog();
                } else {
                    DorsalorApplication.logEvent("Action", "Sign up");
                    DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                    Intent intent = new Intent(v.getContext(), CreateAccountActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        DorsalorApplication.logScreen(this, "Settings");
    }

    /**
     * Asks for confirmation with a warning whose second part is rendered in red via Html.fromHtml.
     * On OK it shows progress and starts DorsalorService with category DELETE_ACCOUNT and a user
     * UUID under CURRENT_USER_UUID. The outcome arrives later as a broadcast handled by
     * m_Receiver; cancel only dismisses.
     */
    private void showDeleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_warning));
        builder.setMessage(Html.fromHtml(getString(R.string.text_settings_warning_delete_account) + "<br/><br/><font color='red'>" + getString(R.string.text_consent_warning_message_two_second) + "</font>"));
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
                // The account is re-read from the repository here rather than taken from
                // m_Account, and the UUID of the user at index 0 is the one sent.
                String m_UserUuid = new AccountRepository(getBaseContext()).getAccount().Users.get(0).UserUuid;
                Intent i = new Intent(getBaseContext(), DorsalorService.class);
                i.putExtra("CURRENT_USER_UUID", m_UserUuid);
                i.addCategory("DELETE_ACCOUNT");
                startService(i);
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Confirms before requesting the data; only OK goes on to getMyData, and cancel just dismisses
     * the dialog.
     */
    private void showGetMyDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.text_popup_get_my_data));
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getMyData();
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Starts the GET_MY_DATA job with no extras. The result returns as GET_MY_DATA_OK or
     * GET_MY_DATA_FAILED to m_Receiver, which hides this progress.
     */
    private void getMyData() {
        showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
        Intent intent = new Intent(getBaseContext(), DorsalorService.class);
        intent.addCategory("GET_MY_DATA");
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgress();
        // unregisterReceiver throws if the receiver isn't registered; the exception is swallowed
        // so onPause can't crash on it.
        try {
            unregisterReceiver(m_Receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // loadData runs before the receiver is registered and may call finish when no account is
        // stored. Registration still happens in that case, and onPause undoes it.
        loadData();

        IntentFilter filter = new IntentFilter();
        filter.addAction("DELETE_ACCOUNT_OK");
        filter.addAction("DELETE_USER_FAILED");
        filter.addAction("GET_MY_DATA_OK");
        filter.addAction("GET_MY_DATA_FAILED");
        // From Android 13 (API 33), registering with RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_Receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_Receiver, filter);
        }
    }

    /**
     * With a valid email, the screen shows the address, the sign-out label and the change-password
     * button. Otherwise it shows the guest text and sign-up label and hides that button. With no
     * stored account, the activity finishes.
     */
    private void loadData() {
        m_Pref = new UtilsSharedPreferences(getBaseContext());

        m_Account = (new AccountRepository(getBaseContext())).getAccount();
        if (m_Account != null) {
            if (Utils.isValidEmail(m_Account.Email)) {
                m_ButtonChangePassword.setVisibility(View.VISIBLE);
                m_TextEmail.setText(m_Account.Email);
                m_ButtonSignUpOrOut.setText(getString(R.string.button_sign_out));
            } else {
                m_ButtonChangePassword.setVisibility(View.GONE);
                m_TextEmail.setText(getString(R.string.text_settings_guest));
                m_ButtonSignUpOrOut.setText(getString(R.string.button_sign_up));
            }

            // This runs after the email branch, so AccountType 1 hides change-password even for an
            // account with a valid email.
            if(m_Account.AccountType == 1) m_ButtonChangePassword.setVisibility(View.GONE);

            // Example: version name 2.3 and version code 45 give the version label followed by "
            // 2.3 (45)".
            m_Textversion.setText(getString(R.string.text_settings_version) + " " + Utils.getAppVersion(getBaseContext()) + " (" + Utils.getAppVersionCode(getBaseContext()) + ")");
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the back press. Otherwise the target is PlanningActivity, unless
        // isSunSense is true and the current user is not standalone, which leads to CoinActivity.
        // For example, SunSense with a standalone user still goes to PlanningActivity.
        // SwipeDirection RIGHT marks the backward move.
        if (isDrawerOpen()) {
            hideDrawer();
        } else {
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent intent;
            if(Utils.isSunSense(getBaseContext())) {
                if(Utils.isCurrentUserStandalone(getBaseContext())) {
                    intent = new Intent(getBaseContext(), PlanningActivity.class);
                } else {
                    intent = new Intent(getBaseContext(), CoinActivity.class);
                }
            } else {
                intent = new Intent(getBaseContext(), PlanningActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Progress is hidden for every reply, so any of the four registered actions ends the
            // wait started by the delete or data request.
            hideProgress();

            // DELETE_ACCOUNT_OK logs out through logOut and GET_MY_DATA_OK confirms with a long
            // toast. Every other registered action is a failure and shows the service's MSG extra
            // in a short toast.
            if (intent.getAction().equals("DELETE_ACCOUNT_OK")) {
                logOut();
            } else if(intent.getAction().equals("GET_MY_DATA_OK")) {
                showToast(getString(R.string.text_popup_get_my_data_confirm), Toast.LENGTH_LONG);
            } else {
                String msg = intent.getStringExtra("MSG");
                showToast(msg, Toast.LENGTH_SHORT);
            }
        }
    };
}
