/*
 * Lets the user pick one of five skin colours by tapping images, then moves on to the first
 * Fitzpatrick question. Each image tap passes a fixed SkinColor constant to Fitzpatrick3Presenter,
 * and the Next button asks the same presenter to proceed. The activity implements
 * Fitzpatrick3View, so the presenter answers through clearAll, selectPicture, showSelectionError
 * and redirectToNextStep. The info overlay opened from the question text is shared state for the
 * back key: while it is showing, back only hides it. Each navigation out of this screen starts the
 * target with CLEAR_TOP and then finishes this one.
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
import com.dallero.data.entity.fitzpatrick.SkinColor;
import com.dallero.domain.services.fitzpatrick.FitzpatrickQuestions;
import com.dallero.presenter.fitzpatrick.Fitzpatrick3Presenter;
import com.dallero.presenter.fitzpatrick.Fitzpatrick3View;
import com.dallero.view.InfoView;

public class Fitzpatrick3Activity extends BaseActivity implements Fitzpatrick3View {

    private InfoView m_InfoView;
    private TextView m_TextQuestion;

    private ImageView mImageSkinTypeOne;
    private ImageView mImageSkinTypeTwo;
    private ImageView mImageSkinTypeThree;
    private ImageView mImageSkinTypeFour;
    private ImageView mImageSkinTypeFive;
    private Button mNextButton;

    private Fitzpatrick3Presenter m_Fitzpatrick3Presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitzpatrick3);
        initLayout("Fitzpatrick",this);

        getHeader().setTitle(getString(R.string.choose_your_skin_type));
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mImageSkinTypeOne = (ImageView) findViewById(R.id.image_skintype_one);
        mImageSkinTypeTwo = (ImageView) findViewById(R.id.image_skintype_two);
        mImageSkinTypeThree = (ImageView) findViewById(R.id.image_skintype_three);
        mImageSkinTypeFour = (ImageView) findViewById(R.id.image_skintype_four);
        mImageSkinTypeFive = (ImageView) findViewById(R.id.image_skintype_five);

        mNextButton = (Button) findViewById(R.id.button_next);

        m_InfoView = (InfoView)findViewById(R.id.view_info);
        m_TextQuestion = (TextView)findViewById(R.id.text_question_real);

        m_InfoView.setInformation(getString(R.string.text_info_fitzpatrick_skin_color));

        m_TextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_InfoView.setVisibility(View.VISIBLE);
            }
        });

        m_InfoView.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_InfoView.setVisibility(View.GONE);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Fitzpatrick3Presenter.nextClicked();

            }
        });

        // Image order maps to SkinColor in fixed pairs: one ivory_white, two pale, three fair,
        // four olive, five black. selectPicture uses the same pairing to highlight, so both places
        // must change together.
        mImageSkinTypeOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Fitzpatrick3Presenter.hairColorSelected(SkinColor.ivory_white);

            }
        });

        mImageSkinTypeTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Fitzpatrick3Presenter.hairColorSelected(SkinColor.pale);
            }
        });

        mImageSkinTypeThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Fitzpatrick3Presenter.hairColorSelected(SkinColor.fair);

            }
        });

        mImageSkinTypeFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Fitzpatrick3Presenter.hairColorSelected(SkinColor.olive);
            }
        });

        mImageSkinTypeFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Fitzpatrick3Presenter.hairColorSelected(SkinColor.black);
            }
        });

        // Created last in onCreate. The click listeners above read this field only when clicked,
        // and clicks are delivered on the UI thread after onCreate returns, so assigning it after
        // wiring them is enough.
        m_Fitzpatrick3Presenter = new Fitzpatrick3Presenter(this);
        m_Fitzpatrick3Presenter.setView(this);

    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the info overlay. Only when the overlay is already gone does it
        // leave for Fitzpatrick2Activity, with the swipe direction set to right before the
        // activity is started.
        if (m_InfoView.getVisibility() == View.VISIBLE) {
            m_InfoView.setVisibility(View.GONE);
        }
        else {
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent intent = new Intent(getBaseContext(), Fitzpatrick2Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Resets all five images to a white background, undoing any highlight made by selectPicture.
     */
    @Override
    public void clearAll() {
        mImageSkinTypeOne.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageSkinTypeTwo.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageSkinTypeThree.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageSkinTypeFour.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mImageSkinTypeFive.setBackgroundColor(Color.parseColor("#FFFFFF"));

    }

    /**
     * Paints only the chosen image with colorDorsalor and leaves the other four as they are, so a
     * previous highlight stays unless clearAll runs first. A SkinColor with no case here falls to
     * default and clears every image. A null argument makes the enum switch throw
     * NullPointerException.
     */
    @Override
    public void selectPicture(SkinColor whichPicture) {
        switch (whichPicture) {
            case  ivory_white:
                mImageSkinTypeOne.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case  pale:
                mImageSkinTypeTwo.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case  fair:
                mImageSkinTypeThree.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case  olive:
                mImageSkinTypeFour.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            case  black:
                mImageSkinTypeFive.setBackgroundColor(getResources().getColor(R.color.colorDorsalor));
                break;
            default:
                clearAll();
        }

    }

    @Override
    public void showSelectionError() {
        showToast(getString(R.string.text_select_skin_color), Toast.LENGTH_SHORT);
    }

    /**
     * Leaves for FitzpatrickQuestionActivity with the QUESTION extra set to question1's value,
     * which that activity reads as its starting question. The swipe direction is set to left for
     * the forward move.
     */
    @Override
    public void redirectToNextStep() {
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
        Intent intent = new Intent(getBaseContext(), FitzpatrickQuestionActivity.class);
        intent.putExtra("QUESTION", FitzpatrickQuestions.AvailableQuestions.question1.getValue());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
