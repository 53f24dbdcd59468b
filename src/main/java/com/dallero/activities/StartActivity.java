/*
 * Landing screen with sign-up, which leads to a consent screen, sign-in, which leads to the
 * sign-in screen, and a link that shows the privacy policy in an info screen. Both buttons first
 * need storage permission and then a network connection. A missing permission gives either a toast
 * or an explanatory dialog whose OK launches the system request. On resume a program presenter is
 * started and answers through updateUI, which shows or hides a sponsor logo, and a notification
 * token is fetched and stored if none is saved.
 */
package com.dallero.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.program.ProgramData;
import com.dallero.presenter.common.IProgramUIView;
import com.dallero.presenter.common.ProgramUIPresenter;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class StartActivity extends BaseActivity implements IProgramUIView
{
    /**
     * Shown only when the program supplies a logo file path.
     */
    private ImageView       m_ImageSponsor;
    private Button          m_ButtonSignUp;
    private Button          m_ButtonCreateUser;
    private Button          m_ButtonSignIn;
    private TextView        m_TextShowPrivacyPolicy;
    
    /**
     * Created lazily in onResume, so it is null until the first resume.
     */
    private ProgramUIPresenter m_Presenter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initLayout("StartActivity", this);

        m_ImageSponsor = (ImageView) findViewById(R.id.image_sponsor);
        m_ButtonSignUp = (Button) findViewById(R.id.button_sign_up);
        m_ButtonSignIn = (Button) findViewById(R.id.button_login);
        m_ButtonCreateUser = (Button) findViewById(R.id.button_create_user);
        m_TextShowPrivacyPolicy = (TextView) findViewById(R.id.text_show_privacy_policy);

	m_ButtonSignUp.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_ButtonSignIn.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_ButtonCreateUser.setTypeface(Utils.getTypefaceRegular(getBaseContext()));

        m_TextShowPrivacyPolicy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPrivacyPolicy();
            }
        });
        
        m_ButtonSignUp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int result;

                    // This shared static value is set before the checks, so it stays changed even
                    // when the click ends in a toast or a dialog.
                    DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;            
                    result = ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Checks run in order: storage permission, then network, and only with both
                    // does the click navigate. When a rationale is due only a toast is shown.
                    // Otherwise the dialog leads to the system request, and the user must click
                    // again once it is granted.
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        // User denied permission to use storage, show toast
                        if (ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            showToast(getString(R.string.permisson_storage).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
                        else
                            showMessageDialog(getString(R.string.text_start_storage_warning), 1);
                    }
                    else if (Utils.isNetworkAvailable(getBaseContext()))
		    {
                        DorsalorApplication.logEvent("Action", "Sign Up");
                        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                        Intent consentIntent = new Intent(getBaseContext(), ConsentActivity.class);
                        consentIntent.putExtra("FROM", "Start");
                        // CLEAR_TOP together with finish means the start screen is not left behind
                        // the consent screen.
                        consentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(consentIntent);
                        finish();
		    }
		    else    
			showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
                }
            }
        );

        m_ButtonSignIn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    int result;
                    
                    DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;            
                    result = ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        // User denied permission to use storage, show toast
                        if (ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            showToast(getString(R.string.permisson_storage).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
                        else
                          showMessageDialog(getString(R.string.text_start_storage_warning), 1);
                    }
                    else
                    {
                        if (Utils.isNetworkAvailable(getBaseContext()))
                        {
                            DorsalorApplication.logEvent("Action", "Log In");
                            Intent SignInItent = new Intent(arg0.getContext(), SignInActivity.class);
                            SignInItent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(SignInItent);
                            finish();
                        }
                        else    
                          showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
                    }
                }
            }
        );
        DorsalorApplication.logScreen(this, "Start");
    }
    
    /**
     * Only type 1 does more than dismiss. Unlike the splash screen, no flag records the request,
     * so a later click can open this dialog again.
     */
    private void showMessageDialog(String message, final int type)
    {
	AlertDialog.Builder	builder;

	builder = new AlertDialog.Builder(this);

	builder.setCancelable(false);
	builder.setTitle(getString(R.string.app_name));
	builder.setMessage(message);

	builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
	{
	    @Override
	    public void onClick(DialogInterface arg0, int arg1)
	    {
		arg0.dismiss();
                if (type == 1)
                    ActivityCompat.requestPermissions(StartActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GlobalConstants.REQUEST_PERMISSION_STORAGE);
	    }
	});

	builder.create().show();
    }
    
    /**
     * All settings go to InfoActivity as extras. The policy body is read from a raw resource on
     * each click, and CLASS carries this class's canonical name.
     */
    private void showPrivacyPolicy()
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
    
    private void initializePresenter()
    {
        if (m_Presenter == null)
        {
            m_Presenter = new ProgramUIPresenter(this.getBaseContext(), this);
        }
    }

    @Override
    public void onPause()
    {
	super.onPause();
        // Covers a pause that arrives before onResume has created the presenter.
        if (m_Presenter != null)
            m_Presenter.pause();
    }

    @Override
    public void onResume()
    {
	super.onResume();
        
        initializePresenter();
        
        // The presenter is resumed on every resume, before the token check.
        m_Presenter.resume();
        
        final UtilsSharedPreferences  Prefs = new UtilsSharedPreferences(getBaseContext());
        String                        Temp;
        
        Temp = Prefs.getString(GlobalConstants.PREF_KEY_NOTIFICATION_TOKEN, "");
        // The token is fetched only when none is saved. Here it is only stored, with no service
        // registration. A failed task leaves preferences untouched, so the next resume tries
        // again.
        if (Temp.equals(""))
        {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
            {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task)
                {
                    if (!task.isSuccessful())
                        return;
                    String      newToken = task.getResult().getToken();
                    
                    Prefs.putString(GlobalConstants.PREF_KEY_NOTIFICATION_TOKEN, newToken);
                }
            });
        }        
   }

    @Override
    public void updateUI(ProgramData program)
    {
        // A null program hides the logo. A program with a null logo path leaves the image's
        // visibility as it was. A path is decoded from disk synchronously on the calling thread.
        if (program != null)
        {
            if (program.LogInScreenLogo != null)
            {
                m_ImageSponsor.setVisibility(View.VISIBLE);
                m_ImageSponsor.setImageBitmap(BitmapFactory.decodeFile(program.LogInScreenLogo));
            }
        }
        else
            m_ImageSponsor.setVisibility(View.GONE);
    }
}
