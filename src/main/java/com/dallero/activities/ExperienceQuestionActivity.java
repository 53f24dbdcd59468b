/*
 * Asks one question with three answer buttons and routes the user by answer. The first answer, the
 * cancel button and the header back button return to CoinActivity. The third answer opens
 * EditSensitivityActivity, and the second only shows a toast and stays on this screen. Each route
 * sets DorsalorApplication.SwipeDirection first, right toward CoinActivity and left toward
 * EditSensitivityActivity, then starts the target with CLEAR_TOP and finishes this activity.
 */
package com.dallero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;

public class ExperienceQuestionActivity extends BaseActivity {
	Button m_ButtonCancel;
	Button m_Answer1;
	Button m_Answer2;
	Button m_Answer3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experience_question);
		initLayout("ExperienceQuestionActivity", this);
        getHeader().setBackButton(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                redirectToCoinActivity();
            }
        });
		getHeader().setTitle(getString(R.string.text_experience_header));

		m_ButtonCancel 	= (Button) findViewById(R.id.btn_cancel);
		m_Answer1 		= (Button) findViewById(R.id.btn_experience_answer1);
		m_Answer2 		= (Button) findViewById(R.id.btn_experience_answer2);
		m_Answer3 		= (Button) findViewById(R.id.btn_experience_answer3);

		m_ButtonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				redirectToCoinActivity();
			}
		});
		
		m_Answer1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first answer repeats the steps of redirectToCoinActivity inline.
				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
				Intent intent = new Intent(ExperienceQuestionActivity.this.getBaseContext(), CoinActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				ExperienceQuestionActivity.this.finish();
			}
		});
		m_Answer2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("Comming soon", Toast.LENGTH_SHORT);
			}
		});
		m_Answer3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
				Intent intent = new Intent(ExperienceQuestionActivity.this.getBaseContext(), EditSensitivityActivity.class);
				// This boolean extra marks that EditSensitivityActivity was opened from this
				// question.
				intent.putExtra("FROM_EXPERIENCE_QUESTION", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				ExperienceQuestionActivity.this.finish();
			}
		});
	}

    /**
     * Shared by the cancel and header back buttons. Finishing after the start removes this
     * question from the back stack.
     */
    private void redirectToCoinActivity(){
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent intent = new Intent(getBaseContext(), CoinActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }
}
