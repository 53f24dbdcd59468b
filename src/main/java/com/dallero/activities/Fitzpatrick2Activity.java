/*
 * Shows the hair-colour step of the Fitzpatrick questionnaire, where each of five images stands
 * for one HairColor value. Image taps and the next button go to Fitzpatrick2Presenter, which holds
 * this activity as its Fitzpatrick2View through setView. The view methods implemented here
 * recolour image backgrounds, show a toast, or move on to Fitzpatrick3Activity. Back returns to
 * Fitzpatrick1Activity, and both moves record DorsalorApplication.SwipeDirection before starting
 * the next screen. An InfoView explaining the question opens on a tap of the question text and
 * closes by its button or by back.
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
import com.dallero.data.entity.fitzpatrick.HairColor;
import com.dallero.presenter.fitzpatrick.Fitzpatrick2Presenter;
import com.dallero.presenter.fitzpatrick.Fitzpatrick2View;
import com.dallero.view.InfoView;

public class Fitzpatrick2Activity extends BaseActivity implements Fitzpatrick2View {
    // Presenter
    private Fitzpatrick2Presenter m_Fitzpatrick2Presenter;
    // UI
    private ImageView mImageHairTypeOne, mImageHairTypeTwo, mImageHairTypeThree, mImageHairTypeFour, mImageHairTypeFive;
    private Button mNextButton;
    // Information
    private InfoView  m_InfoView;
    private TextView  m_TextQuestion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitzpatrick2);
        initLayout("Fitzpatrick", this);
        getHeader().setTitle(getString(R.string.choose_your_skin_type));
        // Routed through onBackPressed, so the header button closes an open info panel before
        // navigating.
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // References to layout
        mImageHairTypeOne      = (ImageView) findViewById(R.id.image_hairtype_one);
        mImageHairTypeTwo      = (ImageView) findViewById(R.id.image_hairtype_two);
        mImageHairTypeThree    = (ImageView) findViewById(R.id.image_hairtype_three);
        mImageHairTypeFour     = (ImageView) findViewById(R.id.image_hairtype_four);
        mImageHairTypeFive     = (ImageView) findViewById(R.id.image_hairtype_five);
        mNextButton            = (Button) findViewById(R.id.button_next);
        m_InfoView             = (InfoView) findViewById(R.id.view_info);
        m_TextQuestion         = (TextView) findViewById(R.id.text_question_real);
        // Initalise dialog
        m_InfoView.setInformation(getString(R.string.text_info_fitzpatrick_hair_color));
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
                m_Fitzpatrick2Presenter.nextClicked();
            }
        });
        // Set listeners and pass event to presenter
        mImageHairTypeOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick2Presenter.hairColorSelected(HairColor.light_blond);
            }
        });
        mImageHairTypeTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick2Presenter.hairColorSelected(HairColor.blond);
            }
        });
        mImageHairTypeThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick2Presenter.hairColorSelected(HairColor.dark_blond);
            }
        });
        mImageHairTypeFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick2Presenter.hairColorSelected(HairColor.dark_brown);
            }
        });
        mImageHairTypeFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Fitzpatrick2Presenter.hairColorSelected(HairColor.black);
            }
        });
        // Instance presenter
        m_Fitzpatrick2Presenter = new Fitzpatrick2Presenter(this);
        m_Fitzpatrick2Presenter.setView(this);
    }
    @Override
    public void onBackPressed() {
        // An open info panel takes the first back press; the next one goes to the previous step.
        if (m_InfoView.getVisibility() == View.VISIBLE) {
            m_InfoView.setVisibility(View.GONE);
        } else {
            // A right swipe is recorded for going back and a left swipe for going forward, before
            // the target activity starts.
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent intent = new Intent(getBaseContext(), Fitzpatrick1Activity.class);
            // CLEAR_TOP drops any activities above an existing Fitzpatrick1Activity in the task,
            // and finish closes this screen too.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
    @Override
    public void clearAll() {
        // Whitens all five backgrounds. selectPicture colours only one image, so this is the only
        // place an older highlight is removed.
        mImageHairTypeOne.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageHairTypeTwo.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageHairTypeThree.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageHairTypeFour.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageHairTypeFive.setBackgroundColor(Color.parseColor("#FFFFFF"));
    }
    @Override
    public void selectPicture(HairColor color) {
        // Only the matching image gets the highlight colour; a HairColor outside these five
        // reaches default and clears all images.
        switch (color) {
            case light_blond:
                mImageHairTypeOne.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case blond:
                mImageHairTypeTwo.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case dark_blond:
                mImageHairTypeThree.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case dark_brown:
                mImageHairTypeFour.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case black:
                mImageHairTypeFive.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            default:
                clearAll();
                break;
        }
    }
    @Override
    public void showSelectionError() {
        // Toast text asks the user to pick a hair colour.
        showToast(getString(R.string.text_select_hair_color), Toast.LENGTH_SHORT);
    }
    @Override
    public void redirectToNextStep() {
        // Same pattern as onBackPressed, with the left direction and Fitzpatrick3Activity as the
        // target.
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
        Intent intent = new Intent(getBaseContext(), Fitzpatrick3Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
