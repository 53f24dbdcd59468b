/*
 * Signs a user in by email and password or through Facebook login, or requests a password reset,
 * by starting DorsalorService with a category for the job and waiting for its broadcast reply. The
 * Facebook SDK's result comes back through onActivityResult, which forwards it to
 * m_CallbackManager so the callback registered in onCreate runs. m_Receiver is registered in
 * onResume and unregistered in onPause. It hides the progress shown when a request was sent, moves
 * to the main screen after a successful sign-in, and shows a toast otherwise. Back, including the
 * header's back button, returns to StartActivity.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;

import java.util.Arrays;

public class SignInActivity extends BaseActivity {

    private EditText m_EditEmail;
    private EditText m_EditPassword;
    private TextView m_TextForgotPassword;
    private Button m_ButtonSignIn;
    private Button m_ButtonFacebook;
    /**
     * Created in onCreate and used both to register the Facebook login callback and to receive
     * results in onActivityResult; both uses must share this one instance.
     */
    private CallbackManager m_CallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        initLayout("SignInActivity", this);

        getHeader().setTitle(getString(R.string.button_signin));
        // The menu button is hidden and the header back button delegates to onBackPressed, so both
        // paths leave for StartActivity.
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_CallbackManager = CallbackManager.Factory.create();

        m_TextForgotPassword = (TextView) findViewById(R.id.text_forgot_your_password);
        m_EditEmail = (EditText) findViewById(R.id.edit_email);
        m_EditPassword = (EditText) findViewById(R.id.edit_password);
        m_ButtonSignIn = (Button) findViewById(R.id.button_sign_in);
        m_ButtonFacebook = (Button) findViewById(R.id.button_facebook);
        // On success, the access token is kept in DorsalorApplication.FacebookAccessToken instead
        // of being put into the intent, so the SIGN_IN_WITH_FACEBOOK job carries no extras. Cancel
        // and error only show a toast and send nothing to the service.
        LoginManager.getInstance().registerCallback(m_CallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                DorsalorApplication.FacebookAccessToken = loginResult.getAccessToken();
                showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
                Intent intent = new Intent(getBaseContext(), DorsalorService.class);
                intent.addCategory("SIGN_IN_WITH_FACEBOOK");
                startService(intent);

            }

            @Override
            public void onCancel() {
                showToast(getString(R.string.text_signin_error_facebook), Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(FacebookException exception) {
                showToast(getString(R.string.text_error_facebook), Toast.LENGTH_SHORT);
            }
        });

        m_ButtonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check happens before the login is opened, so offline users get a
                // toast and the Facebook login never starts.
                if(Utils.isNetworkAvailable(getBaseContext())){
                    trySignInToFacebook();
                } else {
                    showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
                }

            }
        });

        m_ButtonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(getBaseContext())) {
                    DorsalorApplication.logEvent("Action", "Sign In");

                    String email = m_EditEmail.getText().toString().trim();
                    String password = m_EditPassword.getText().toString().trim();

                    if (email.equals("") || password.equals("")) {
                        showToast(getString(R.string.text_signin_error), Toast.LENGTH_SHORT);
                    } else {
                        if (Utils.isValidEmail(email)) {
                            showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
                            Intent intent = new Intent(getBaseContext(), DorsalorService.class);
                            intent.putExtra("EMAIL", email);
                            intent.putExtra("PASSWORD", password);
                            intent.addCategory("SIGN_IN");
                            startService(intent);
                        } else {
                            showToast(getString(R.string.text_profile_warning_email), Toast.LENGTH_SHORT);
                        }
                    }
                } else{
                    showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
                }
            }
        });

        m_TextForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isNetworkAvailable(getBaseContext())) {
                    // A reset needs only the email field. An empty field gives
                    // text_signin_error_email, an invalid address gives the email warning, and a
                    // valid one opens a confirmation dialog.
                    final String email = m_EditEmail.getText().toString().trim();

                    DorsalorApplication.logEvent("Action", "Forgot Password");
                    if (!email.equals("")) {
                        if (Utils.isValidEmail(email)) {
                            makeDialog(email);
                        } else {
                            showToast(getString(R.string.text_profile_warning_email), Toast.LENGTH_SHORT);
                        }
                    } else {
                        showToast(getString(R.string.text_signin_error_email), Toast.LENGTH_SHORT);
                    }
                } else {
                    showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
                }
            }
        });
        DorsalorApplication.logScreen(this, "Sign In");
    }

    private void trySignInToFacebook() {
        // Opens Facebook login asking for email, public_profile and user_birthday. The outcome
        // reaches the callback registered in onCreate by way of onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_birthday"));
    }

    /**
     * Sends FORGOT_PASSWORD with the email only after the user confirms. The reply comes back as
     * FORGOT_PASSWORD_OK or FORGOT_PASSWORD_FAILED to m_Receiver.
     */
    private void makeDialog(final String email) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.text_signin_send_password));
        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
                Intent intent = new Intent(getBaseContext(), DorsalorService.class);
                intent.putExtra("EMAIL", email);
                intent.addCategory("FORGOT_PASSWORD");
                startService(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result never reaches m_CallbackManager and
        // none of the FacebookCallback methods run.
        m_CallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("SIGN_IN_OK");
        filter.addAction("SIGN_IN_FAILED");
        filter.addAction("FORGOT_PASSWORD_OK");
        filter.addAction("FORGOT_PASSWORD_FAILED");
        filter.addAction("SIGN_IN_WITH_FACEBOOK_OK");
        filter.addAction("SIGN_IN_WITH_FACEBOOK_FAILED");
        // From Android 13 on, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent by this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_Receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_Receiver, filter);
        }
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

    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every reply hides progress first, whatever its action.
            hideProgress();
            if (intent.getAction().equals("SIGN_IN_OK")) {
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent i;
                // After email sign-in, the destination is CoinActivity only when isSunSense is
                // true and the current user is not standalone; otherwise it is PlanningActivity.
                // CLEAR_TOP followed by finish drops this screen.
                if(Utils.isSunSense(getBaseContext())) {
                    if(Utils.isCurrentUserStandalone(getBaseContext())) {
                        i = new Intent(SignInActivity.this, PlanningActivity.class);
                    } else {
                        i = new Intent(SignInActivity.this, CoinActivity.class);
                    }
                } else {
                    i = new Intent(SignInActivity.this, PlanningActivity.class);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else if (intent.getAction().equals("FORGOT_PASSWORD_OK")) {
                showToast(getString(R.string.text_signin_check), Toast.LENGTH_SHORT);
            } else if (intent.getAction().equals("SIGN_IN_WITH_FACEBOOK_OK")) {
                // Facebook sign-in picks the same destination as email sign-in. It differs in that
                // it calls finish before starting it and sets no SwipeDirection.
                DorsalorApplication.logEvent("Action", "Sign In Facebook");
                finish();
                Intent i;
                if(Utils.isSunSense(getBaseContext())) {
                    if(Utils.isCurrentUserStandalone(getBaseContext())) {
                        i = new Intent(SignInActivity.this, PlanningActivity.class);
                    } else {
                        i = new Intent(SignInActivity.this, CoinActivity.class);
                    }
                } else {
                    i = new Intent(SignInActivity.this, PlanningActivity.class);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                // The FAILED actions fall through to here and show the service's MSG extra.
                String msg = intent.getStringExtra("MSG");
                showToast(msg, Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back always goes to StartActivity with SwipeDirection RIGHT and finishes this activity.
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent i = new Intent(getBaseContext(), StartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
