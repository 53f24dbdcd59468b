/*
 * Shows the eye-colour step of the Fitzpatrick questionnaire as five tappable images, each tied to
 * one EyeColor value. Taps and the next button are forwarded to Fitzpatrick1Presenter. The
 * presenter receives this activity through setView as its Fitzpatrick1View, whose methods here
 * change image backgrounds, show a toast, or open Fitzpatrick2Activity. Back returns to
 * CreateUserSkintypeActivity, and both moves set DorsalorApplication.SwipeDirection first. An
 * InfoView is shown by tapping the question text and hidden by its close button or by back. The
 * presenter's resume and destroy follow the activity's lifecycle.
 */
package com.dallero.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.fitzpatrick.EyeColor;
import com.dallero.presenter.fitzpatrick.Fitzpatrick1Presenter;
import com.dallero.presenter.fitzpatrick.Fitzpatrick1View;
import com.dallero.view.InfoView;

public class Fitzpatrick1Activity extends BaseActivity implements Fitzpatrick1View {
    // Presenter
    private Fitzpatrick1Presenter m_Fitzpatrick1Presenter;
    // UI
    private ImageView mImageSkinTypeOne, mImageSkinTypeTwo, mImageSkinTypeThree, mImageSkinTypeFour, mImageSkinTypeFive;
    private Button mNextButton;
    // Information
    private InfoView  m_InfoView;
    private TextView  m_TextQuestion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitzpatrick1);
        initLayout("Fitzpatrick", this);
        getHeader().setTitle(getString(R.string.choose_your_skin_type));
        // The header back button goes through onBackPressed, so it also closes an open info panel
        // before leaving.
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // References to layout
        mImageSkinTypeOne      = (ImageView) findViewById(R.id.image_skintype_one);
        mImageSkinTypeTwo      = (ImageView) findViewById(R.id.image_skintype_two);
        mImageSkinTypeThree    = (ImageView) findViewById(R.id.image_skintype_three);
        mImageSkinTypeFour     = (ImageView) findViewById(R.id.image_skintype_four);
        mImageSkinTypeFive     = (ImageView) findViewById(R.id.image_skintype_five);
        mNextButton            = (Button) findViewById(R.id.button_next);
        m_InfoView             = (InfoView) findViewById(R.id.view_info);
        m_TextQuestion         = (TextView) findViewById(R.id.text_question_real);
        // Initalise dialog
        m_InfoView.setInformation(getString(R.string.text_info_fitzpatrick_eye_color));
        // Click listener show information
        m_TextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_InfoView.setVisibility(View.VISIBLE);
            }
        });
        // Close info
        m_InfoView.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_InfoView.setVisibility(View.GONE);
            }
        });
        // Detect next button clicked
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick1Presenter.nextClicked();
            }
        });
        // Set listeners and pass event to presenter
        mImageSkinTypeOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick1Presenter.eyeColorSelected(EyeColor.light_blue);
            }
        });
        mImageSkinTypeTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick1Presenter.eyeColorSelected(EyeColor.blue);
            }
        });
        mImageSkinTypeThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick1Presenter.eyeColorSelected(EyeColor.light_brown);
            }
        });
        mImageSkinTypeFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick1Presenter.eyeColorSelected(EyeColor.brown);
            }
        });
        mImageSkinTypeFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick1Presenter.eyeColorSelected(EyeColor.black);
            }
        });
        // Instance presenter
        m_Fitzpatrick1Presenter = new Fitzpatrick1Presenter(this);
        m_Fitzpatrick1Presenter.setView(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the presenter on each return to this screen.
        m_Fitzpatrick1Presenter.resume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards destroy to the presenter after the activity's own teardown.
        m_Fitzpatrick1Presenter.destroy();
    }
    @Override
    public void onBackPressed() {
        // Back first closes the info panel if it is open; only a second back leaves this step.
        if (m_InfoView.getVisibility() == View.VISIBLE) {
            m_InfoView.setVisibility(View.GONE);
        } else {
            // The swipe direction is stored globally before the next screen starts: right when
            // going back, left when going forward.
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent intent = new Intent(getBaseContext(), CreateUserSkintypeActivity.class);
            // CLEAR_TOP removes any activities above an existing CreateUserSkintypeActivity in the
            // task, and finish also closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
    @Override
    public void clearAll() {
        // Resets all five backgrounds to white. selectPicture does not clear the other images, so
        // an earlier highlight stays until this runs.
        mImageSkinTypeOne.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageSkinTypeTwo.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageSkinTypeThree.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageSkinTypeFour.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageSkinTypeFive.setBackgroundColor(Color.parseColor("#FFFFFF"));
    }
    @Override
    public void selectPicture(EyeColor value) {
        // Highlights only the image that matches the value; any EyeColor outside these five falls
        // to default and clears every image.
        switch (value) {
            case light_blue:
                mImageSkinTypeOne.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case blue:
                mImageSkinTypeTwo.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case light_brown:
                mImageSkinTypeThree.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case brown:
                mImageSkinTypeFour.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case black:
                mImageSkinTypeFive.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            default:
                clearAll();
                break;
        }
    }
    @Override
    public void showSelectionError() {
        // Toast text asks the user to pick an eye colour.
        showToast(getString(R.string.text_select_eye_color), Toast.LENGTH_SHORT);
    }
    @Override
    public void redirectToNextStep() {
        // Mirrors onBackPressed, using the left direction and Fitzpatrick2Activity as the target.
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
        Intent intent = new Intent(getBaseContext(), Fitzpatrick2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
