/*
 * Sign-up screen that collects an email and a repeated password, or runs a Facebook login, and
 * hands the actual account work to DorsalorService by starting it with an intent category. Results
 * come back as broadcasts handled by m_Receiver, which is registered only between onResume and
 * onPause, so the screen reacts to them only while it is in the foreground. The account being
 * built lives in the static DorsalorApplication.CurrentAccount, and the Facebook token and
 * next-screen swipe direction go into other static DorsalorApplication fields. onResume closes the
 * screen when CurrentAccount is null and otherwise refills the fields from it.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.dallero.data.entity.account.AccountData;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.InfoView;

import java.util.Arrays;

public class CreateAccountActivity extends BaseActivity
{
	private EditText m_EditTextEmail;
	private EditText m_EditTextPasswordOne;
	private EditText m_EditTextPasswordTwo;

	private Button m_ButtonFacebook;
	private Button m_ButtonNext;

	/**
	 * Receives the Facebook login result: onActivityResult forwards to it, and it dispatches to
	 * the callback registered in onCreate.
	 */
	private CallbackManager m_CallbackManager;

	private InfoView m_InfoView;

	/**
	 * Overlay dismissed by the "got it" button; while visible it swallows touches (see its touch
	 * listener).
	 */
	private RelativeLayout m_LayoutInfo;

	private Button m_ButtonGotIt;

	private TextView m_TextQuestion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		initLayout("CreateAccountActivity", this);

		getHeader().setTitle(getString(R.string.button_sign_up));
		getHeader().setBackButton(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});

		m_CallbackManager = CallbackManager.Factory.create();

		m_InfoView = (InfoView) findViewById(R.id.view_info);

		m_EditTextEmail = (EditText) findViewById(R.id.editText_mail);
		m_EditTextPasswordOne = (EditText) findViewById(R.id.editText_password_one);
		m_EditTextPasswordTwo = (EditText) findViewById(R.id.editText_password_two);

		m_ButtonNext = (Button) findViewById(R.id.button_next);
		m_ButtonFacebook = (Button) findViewById(R.id.button_facebook);
		
		m_ButtonGotIt = (Button) findViewById(R.id.button_got_it);
		m_LayoutInfo = (RelativeLayout) findViewById(R.id.layout_info_overlay);

		m_TextQuestion = (TextView) findViewById(R.id.text_question_real);

		// Returning true consumes every touch on the overlay, so the fields and buttons underneath
		// cannot be used until it is hidden.
		m_LayoutInfo.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		// On success the token is stored in a static field, a progress dialog is shown, and the
		// service is started with CREATE_ACCOUNT_WITH_FACEBOOK; the outcome arrives later as a
		// CREATE_ACCOUNT_WITH_FACEBOOK_OK or _FAILED broadcast. Cancel and error only show a
		// toast.
		LoginManager.getInstance().registerCallback(m_CallbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				DorsalorApplication.FacebookAccessToken = loginResult.getAccessToken();

				showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

				Intent intent = new Intent(getBaseContext(), DorsalorService.class);
				intent.addCategory("CREATE_ACCOUNT_WITH_FACEBOOK");
				startService(intent);
			}

			@Override
			public void onCancel()
			{
				showToast(getString(R.string.text_signin_error_facebook), Toast.LENGTH_SHORT);
			}

			@Override
			public void onError(FacebookException error)
			{
				showToast(getString(R.string.text_error_facebook), Toast.LENGTH_SHORT);
			}
		});

		m_InfoView.setInformation(getString(R.string.text_info_account));

		// The info view opened here is closed either by its close button or by the first back
		// press (see onBackPressed).
		m_TextQuestion.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				m_InfoView.setVisibility(View.VISIBLE);
			}
		});

		m_InfoView.setOnCloseClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				m_InfoView.setVisibility(View.GONE);
			}
		});
		
		// Hiding the overlay also reveals the question text, which is the way to reopen the
		// information later.
		m_ButtonGotIt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				m_LayoutInfo.setVisibility(View.GONE);
				m_TextQuestion.setVisibility(View.VISIBLE);
			}
		});

		m_ButtonFacebook.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Network is checked before starting the Facebook login; when offline only a toast
				// is shown.
				if (Utils.isNetworkAvailable(getBaseContext()) == true)
				{
					trySignInToFacebook();
				}
				else
				{
					showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
				}
			}
		});

		m_ButtonNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				DorsalorApplication.logEvent("Action", "Next");

				// The email is trimmed and lowercased, while the passwords are only trimmed, so "
				// Secret12 " becomes "Secret12".
				String email = m_EditTextEmail.getText().toString().trim().toLowerCase();
				String passwordOne = m_EditTextPasswordOne.getText().toString().trim();
				String passwordTwo = m_EditTextPasswordTwo.getText().toString().trim();

				// Checks run in order and stop at the first failure: valid email, both passwords
				// non-empty, passwords equal, length at least 8. For example "abc1234" typed twice
				// passes equality but fails the length check with 7 characters.
				if (Utils.isValidEmail(email) == false)
				{
					showToast(getString(R.string.text_profile_warning_email), Toast.LENGTH_SHORT);
				}
				else if (passwordOne.equals("") || passwordTwo.equals(""))
				{
					showToast(getString(R.string.text_profile_warning_password_required), Toast.LENGTH_SHORT);
				}
				else if (passwordOne.equals(passwordTwo) == false)
				{
					showToast(getString(R.string.text_profile_warning_password_not_equal), Toast.LENGTH_SHORT);
				}
				else if (passwordOne.length() < 8)
				{
					showToast(getString(R.string.text_profile_warning_password_too_short), Toast.LENGTH_SHORT);
				}
				else
				{
					// The email and password are written to the shared account before the network
					// check, so they are kept even when the offline toast is shown and are
					// restored by loadData on the next resume.
					if (DorsalorApplication.CurrentAccount == null)
					{
						DorsalorApplication.CurrentAccount = new AccountData();
					}
					
					DorsalorApplication.CurrentAccount.Email = email;
					DorsalorApplication.CurrentAccount.Password = m_EditTextPasswordOne.getText().toString().trim();

					if (Utils.isNetworkAvailable(getBaseContext()) == true)
					{
						showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

						// CHECK_ACCOUNT replies with CHECK_ACCOUNT_OK or CHECK_ACCOUNT_FAILED,
						// both in the filter set up in onResume.
						Intent intent = new Intent(getBaseContext(), DorsalorService.class);
						intent.addCategory("CHECK_ACCOUNT");
						startService(intent);
					}
					else
					{
						showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
					}
				}
			}
		});

		// Runs before the explicit setTypeface calls below, which are the last typeface calls made
		// on these five views.
		latofied(findViewById(android.R.id.content));

		m_EditTextEmail.setTypeface(Utils.getTypefaceLight(getBaseContext()));
		m_EditTextPasswordOne.setTypeface(Utils.getTypefaceLight(getBaseContext()));
		m_EditTextPasswordTwo.setTypeface(Utils.getTypefaceLight(getBaseContext()));
		m_ButtonFacebook.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_ButtonNext.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		
		DorsalorApplication.logScreen(this, "Create Account");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the Facebook login result never reaches m_CallbackManager, so
		// none of onSuccess, onCancel or onError would run.
		m_CallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void trySignInToFacebook()
	{
		DorsalorApplication.logEvent("Action", "Sign up with Facebook");
		// The login activity's result returns through onActivityResult.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_birthday"));
	}

	/**
	 * The progress dialog is hidden first for every action. For both OK actions the stored email
	 * decides the next step: empty or valid goes on to CreateUserActivity, while a non-empty
	 * invalid one (for example "guest") starts UPDATE_ACCOUNT_LOGIN instead.
	 */
	private BroadcastReceiver m_Receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			hideProgress();

			if (intent.getAction().equals("CHECK_ACCOUNT_OK"))
			{
				String email = new UtilsSharedPreferences(getBaseContext()).getString(GlobalConstants.PREF_KEY_EMAIL, "");

				if (email.equals("") || Utils.isValidEmail(email))
				{
					DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

					Intent i = new Intent(CreateAccountActivity.this, CreateUserActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();	
				}
				else
				{
					showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

					Intent intent2 = new Intent(getBaseContext(), DorsalorService.class);
					intent2.addCategory("UPDATE_ACCOUNT_LOGIN");
					startService(intent2);
				}
			}
			else if (intent.getAction().equals("UPDATE_ACCOUNT_LOGIN_OK"))
			{
				// A successful login update skips user creation and goes straight to
				// PlanningActivity.
				showToast("Account updated", Toast.LENGTH_LONG);

				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

				Intent i = new Intent(CreateAccountActivity.this, PlanningActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				
			}
			else if (intent.getAction().equals("CREATE_ACCOUNT_WITH_FACEBOOK_OK"))
			{
				String email = new UtilsSharedPreferences(getBaseContext()).getString(GlobalConstants.PREF_KEY_EMAIL, "");

				if (email.equals("") || Utils.isValidEmail(email))
				{
					DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

					Intent i = new Intent(getBaseContext(), CreateUserActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The extra tells CreateUserActivity that the account came from Facebook.
					i.putExtra("FROM_FACEBOOK", true);
					startActivity(i);
					finish();
				}
				else
				{
					showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

					Intent intent2 = new Intent(getBaseContext(), DorsalorService.class);
					intent2.addCategory("UPDATE_ACCOUNT_LOGIN");
					intent2.putExtra("FROM_FACEBOOK", true); 
					startService(intent2);
				}
			}
			else if (intent.getAction().equals("CREATE_ACCOUNT_WITH_FACEBOOK_FAILED"))
			{
				String error = intent.getStringExtra("MSG");

				// Only this exact message text opens the dialog offering sign-in; any other
				// message is shown as a toast.
				if (error.equals("Email account exists"))
				{
					makeDialog();
				}
				else
				{
					showToast(error, Toast.LENGTH_SHORT);
				}
			}
			else
			{
				String error = intent.getStringExtra("MSG");
				showToast(error, Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * OK leaves for SignInActivity with a rightward swipe and closes this screen; Cancel only
	 * dismisses the dialog and stays here.
	 */
	private void makeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.text_create_account_warning_facebook));

		builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;

				Intent i = new Intent(CreateAccountActivity.this, SignInActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();	
			}
		});
		
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Relies on CurrentAccount being non-null, which onResume checks before calling it. A stored
	 * email that is non-empty and invalid clears all three fields; otherwise both password fields
	 * get the same saved password.
	 */
	private void loadData()
	{
		String email = new UtilsSharedPreferences(getBaseContext()).getString(GlobalConstants.PREF_KEY_EMAIL, "");

		if (email.equals("") == false && Utils.isValidEmail(email) == false)
		{
			m_EditTextEmail.setText("");
			m_EditTextPasswordOne.setText("");
			m_EditTextPasswordTwo.setText("");
		}
		else
		{
			m_EditTextEmail.setText(DorsalorApplication.CurrentAccount.Email);
			m_EditTextPasswordOne.setText(DorsalorApplication.CurrentAccount.Password);
			m_EditTextPasswordTwo.setText(DorsalorApplication.CurrentAccount.Password);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("CHECK_ACCOUNT_OK");
		filter.addAction("CHECK_ACCOUNT_FAILED");
		filter.addAction("CREATE_ACCOUNT_WITH_FACEBOOK_OK");
		filter.addAction("CREATE_ACCOUNT_WITH_FACEBOOK_FAILED");
		filter.addAction("UPDATE_ACCOUNT_LOGIN_OK");
		filter.addAction("UPDATE_ACCOUNT_LOGIN_FAILED");

		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(m_Receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(m_Receiver, filter);
		}

		// Registration happens before this check, so even when the screen finishes here, onPause
		// still unregisters the receiver.
		if (DorsalorApplication.CurrentAccount == null)
		{	
			finish();
		}
		else
		{
			loadData();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Once the receiver is unregistered no reply can hide the dialog, so it is hidden here.
		hideProgress();

		try
		{
			// unregisterReceiver throws when the receiver is not registered; any exception is
			// ignored.
			unregisterReceiver(m_Receiver);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onBackPressed()
	{
		// The first back press only closes an open info view; the next one leaves the screen.
		if (m_InfoView.getVisibility() == View.VISIBLE)
		{
			m_InfoView.setVisibility(View.GONE);
		}
		else
		{
			DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;

			Intent i;
			// Signed-in users go back to settings; others go to the consent screen with FROM set
			// to "Start".
			if (Utils.isSignedIn(getBaseContext()) == true)
			{
				i = new Intent(getBaseContext(), SettingsActivity.class);
			}
			else
			{
				i = new Intent(getBaseContext(), ConsentActivity.class);
				i.putExtra("FROM", "Start");
			}
			
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();	
		}
	}
}
