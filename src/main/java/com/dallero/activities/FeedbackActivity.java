/*
 * Collects free-text feedback and sends it through DorsalorService, which replies with a
 * SEND_FEEDBACK_OK or SEND_FEEDBACK_FAILED broadcast. The receiver is registered in onResume and
 * removed in onPause. The progress shown while sending is hidden both when a result arrives and
 * when the screen pauses. Each resume also checks the stored email preference and offers a way to
 * CreateAccountActivity when it is not a valid address.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

/**
 * Sends free-text feedback through DorsalorService and reacts to the result broadcast while resumed.
 */
public class FeedbackActivity extends BaseActivity {

	private EditText m_EditFeedback;
	private Button 	 m_ButtonSend;

	private UtilsSharedPreferences m_Pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_feedback);
	    m_Pref = new UtilsSharedPreferences(this.getBaseContext());
	    initLayout("FeedbackActivity", this);
		getHeader().setTitle(getString(R.string.text_feedback_activity));

	    m_EditFeedback 	= (EditText) findViewById(R.id.edit_feedback);
	    m_ButtonSend 	= (Button) findViewById(R.id.button_send);

	    m_ButtonSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed before the emptiness test, so input of only spaces counts as
				// empty and shows the warning toast instead of being sent.
				String feedback_text = m_EditFeedback.getText().toString().trim();

				if (!feedback_text.equals("")) {
					DorsalorApplication.logEvent("Action", "Send Feedback");

					// The intent carries only the SEND_FEEDBACK category. The text is left in
					// DorsalorApplication.CurrentFeedbackText, so it must be set before
					// startService.
					DorsalorApplication.CurrentFeedbackText = feedback_text; 
					showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

					Intent intent = new Intent(FeedbackActivity.this.getBaseContext(), DorsalorService.class);
					intent.addCategory("SEND_FEEDBACK");
					startService(intent);
				} else {
					showToast(getString(R.string.text_feedback_warning), Toast.LENGTH_SHORT);
				}
			}
		});

	    DorsalorApplication.logScreen(this, "Feedback");
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("SEND_FEEDBACK_OK");
		filter.addAction("SEND_FEEDBACK_FAILED");
		registerReceiver(m_Receiver, filter);

		// This check runs on every resume, so the dialog returns each time the screen comes back
		// while the preference holds no valid email. An unset preference reads as "" here.
		if (!Utils.isValidEmail(m_Pref.getString(GlobalConstants.PREF_KEY_EMAIL, ""))) {
			makeDialog();
		}
	}

	/**
	 * The negative button only dismisses the dialog. The positive button opens
	 * CreateAccountActivity without finishing this screen.
	 */
	public void makeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.text_feedback_email_warning));
		builder.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getString(R.string.button_sign_up), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

				Intent intent = new Intent(FeedbackActivity.this.getBaseContext(), CreateAccountActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onPause() {
		super.onPause();

		hideProgress();

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// The catch lets onPause complete in that case.
		try {
			unregisterReceiver(m_Receiver);
		} catch (Exception e) {}
	}

	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Hidden first, since either result ends the request started by the send button.
			hideProgress();

			if (intent.getAction().equals("SEND_FEEDBACK_OK")) {
				showToast(getString(R.string.text_feedback_thanks), Toast.LENGTH_SHORT);


                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

                // On success PlanningActivity starts with CLEAR_TOP, and this activity is not
                // explicitly finished here.
                Intent planningIntent = new Intent(FeedbackActivity.this, PlanningActivity.class);
                planningIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(planningIntent);

			} else {
				// On failure, the MSG extra from the service is shown as the toast text, and then
				// checkAuth runs.
				String msg = intent.getStringExtra("MSG");

				showToast(msg, Toast.LENGTH_SHORT);

				checkAuth();
			}
		}
	};
}
