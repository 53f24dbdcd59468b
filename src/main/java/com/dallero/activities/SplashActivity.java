/*
 * Startup screen that, on each resume, registers a logged-in user with the background service,
 * makes sure storage and then location permission have been requested, and only then starts the
 * startup presenter and schedules three alarms. The presenter answers through updateOk or
 * updateFailed. On success it routes to a planning, coin or start screen, chosen by the saved
 * login token and the user kind; on failure it simply closes. A permission prompt is an
 * explanatory dialog whose OK button launches the system request. Two flags remember that a
 * request was made, so the next resume carries on instead of prompting again.
 */
package com.dallero.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.domain.services.alarm.DorsalorAlarms;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.presenter.common.IStartUpView;
import com.dallero.presenter.common.StartUpPresenter;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class SplashActivity extends BaseActivity implements IStartUpView
{
    /**
     * Created lazily in onResume and kept for the life of the activity; it is still null before
     * the first resume, hence the check in onPause.
     */
    private StartUpPresenter m_StartUpPresenter;
    /**
     * Set when the storage dialog's OK launches the system request and never reset, so every later
     * resume shows a toast instead of the dialog and lets startup continue.
     */
    private boolean m_StorageAsked;
    /**
     * Same rule for location: once requested, later resumes skip the location dialog and go on
     * with startup.
     */
    private boolean m_LocationAsked;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initLayout("SplashActivity", this);
    }

    @Override
    public void onPause()
    {
	super.onPause();
        // Covers a pause that arrives before any resume has created the presenter.
        if (m_StartUpPresenter != null)
            m_StartUpPresenter.pause();
    }

    /**
     * type picks the permission that OK requests: 1 is storage, 2 is location, and any other value
     * only dismisses. The dialog cannot be cancelled, so the user must press OK. The flag is set
     * before the request, so the resume that follows the system prompt does not reopen this
     * dialog.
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
                {
                    m_StorageAsked = true;
                    ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GlobalConstants.REQUEST_PERMISSION_STORAGE);
                }
                else if (type == 2)
                {
                    m_LocationAsked = true;
                    ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GlobalConstants.REQUEST_PERMISSION_LOCATION_FINE);
                }
	    }
	});

	builder.create().show();
    }

    @Override
    public void onResume()
    {
	super.onResume();

        // The presenter must exist before the checks below, because the final branch calls resume
        // on it.
        initializePresenter();

        // If user is logged in, register with the service, fetching the notification token first if it is missing
        final UtilsSharedPreferences  Prefs = new UtilsSharedPreferences(getBaseContext());
        String                        Temp;

        // A non-empty login token marks a logged-in user, and only then is a REGISTER intent sent
        // to the service.
        Temp = Prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "");
        if (!Temp.equals(""))
        {
            Temp = Prefs.getString(GlobalConstants.PREF_KEY_NOTIFICATION_TOKEN, "");
            if (!Temp.equals(""))
            {
                Intent intent = new Intent(getBaseContext(), DorsalorService.class);
                intent.addCategory("REGISTER");
                startService(intent);
            }
            else
            {
                // The fetch runs asynchronously. The token is stored before REGISTER is sent, so
                // the next resume takes the direct branch. On failure nothing is stored or sent,
                // and the next resume tries again.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task)
                    {
                        if (!task.isSuccessful())
                            return;
                        String      newToken = task.getResult().getToken();

                        Prefs.putString(GlobalConstants.PREF_KEY_NOTIFICATION_TOKEN, newToken);

                        Intent intent = new Intent(getBaseContext(), DorsalorService.class);
                        intent.addCategory("REGISTER");
                        startService(intent);
                    }
                });
            }
        }

	int			permissionCheck;
	boolean			result;

	// false means a permission dialog is now showing and startup waits for the resume that follows
	// it; true lets startup run in this pass.
	result = true;
	// User must allow data storage
	permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	// If a rationale is due or storage was already requested, only a toast is shown and result
	// stays true, so startup goes on without storage permission.
	if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	{
	    // User denied permission to use storage, show toast
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || m_StorageAsked)
		showToast(getString(R.string.permisson_storage).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
	    else
	    {
		showMessageDialog(getString(R.string.text_start_storage_warning), 1);
		// On a first launch with storage not granted, no rationale and no earlier request, the
		// dialog opens, result is false and the location check is skipped. After the system prompt
		// the activity resumes with m_StorageAsked true, so a refusal now leads to the toast and
		// the location step.
		result = false;
	    }
	}
        // Location is only checked when the storage step opened no dialog, so a resume shows at
        // most one dialog.
        if (result)
        {
	    // User must allow location
	    permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	    {
	        // If a location rationale is due or location was already requested, nothing is shown
	        // and startup goes on without location permission.
	        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !m_LocationAsked)
	        {
	            showMessageDialog(getString(R.string.text_location_warning), 2);
		    result = false;
	        }
            }
	}

	// Runs on every resume that opened no dialog, so the presenter is resumed and the alarms are
	// set up again each time.
	if (result)
	{
	    // Start application pre-requisits
	    m_StartUpPresenter.resume();
	    // Setup all alarms
            DorsalorAlarms.setupDownloadUVAlarm(getBaseContext());
            DorsalorAlarms.setupSettingsAlarm(getBaseContext());
            DorsalorAlarms.setupDoseAlarm(getBaseContext());
	}
    }

    private void initializePresenter()
    {
        if (m_StartUpPresenter == null)
            m_StartUpPresenter = new StartUpPresenter(this.getBaseContext(), this);
    }

    /**
     * With a login token: a SunSense build sends standalone users to planning and other users to
     * the coin screen, and other builds always go to planning. Without a token it goes to the
     * start screen. finish closes the splash so it is not returned to.
     */
    private void goToApplictaion()
    {
	Intent                  Intent;

	UtilsSharedPreferences Prefs = new UtilsSharedPreferences(getBaseContext());

	if (!Prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "").equals(""))
        {
            if (Utils.isSunSense(getBaseContext()))
            {
                if (Utils.isCurrentUserStandalone(getBaseContext()))
                    Intent = new Intent(getBaseContext(), PlanningActivity.class);
                else
                    Intent = new Intent(getBaseContext(), CoinActivity.class);    
            }
            else
                Intent = new Intent(getBaseContext(), PlanningActivity.class);
        }
	else
	    Intent = new Intent(getBaseContext(), StartActivity.class);	
       Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       startActivity(Intent);
       finish();     
    }

    @Override
    public void showDataLoading()
    {
	showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
    }

    @Override
    public void hideDataLoading()
    {
	hideProgress();
    }

    @Override
    public void updateOk(boolean needMessage)
    {
	String          Message;

	// needMessage only decides whether the toast is shown; navigation happens either way.
	hideDataLoading();
	Message = getString(R.string.start_text_update_ok);
	// The string's "X" placeholder is replaced with the app name.
	Message = Message.replace("X", getString(R.string.app_name));
	if (needMessage)
	     showToast(Message, Toast.LENGTH_LONG);
	goToApplictaion();
    }

    @Override
    public void updateFailed()
    {
	String           Message;

	hideDataLoading();
	Message = getString(R.string.start_text_update_failed);
	Message = Message.replace("X", getString(R.string.app_name));
	showToast(Message, Toast.LENGTH_LONG);
        // On failure the splash closes without opening any other screen.
        this.finish();
    }
}
