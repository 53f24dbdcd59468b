/*
 * Shows one Fitzpatrick question with five answer buttons and steps through the question set by
 * relaunching itself. The question number arrives in the QUESTION extra. It selects the enum
 * constant, the info text and the question and answer strings, and it is handed to
 * FitzpatrickQuestionPresenter with this activity as its FitzpatrickQuestionView. Answer and Next
 * taps go to the presenter, which answers through clearAll, selectAnswer, showSelectionError and
 * redirectToNextStep. Forward and back each start a new instance with the number one higher or
 * lower and finish this one, while the presenter's isFirstQuestion and isLastQuestion decide where
 * the two ends lead.
 */
package com.dallero.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.fitzpatrick.FitzpatrickQuestions;
import com.dallero.presenter.fitzpatrick.FitzpatrickQuestionPresenter;
import com.dallero.presenter.fitzpatrick.FitzpatrickQuestionView;
import com.dallero.utils.Utils;
import com.dallero.view.InfoView;

import java.util.ArrayList;

public class FitzpatrickQuestionActivity extends BaseActivity implements FitzpatrickQuestionView {

    private TextView m_TextQuestion;
    private InfoView m_InfoView;

    private TextView mQuestionText;
    private Button mAnswer1;
    private Button mAnswer2;
    private Button mAnswer3;
    private Button mAnswer4;
    private Button mAnswer5;
    private Button nextButton;

    private FitzpatrickQuestions.AvailableQuestions currentQuestion;
    private int currentQuestionValue;
    private FitzpatrickQuestions m_FitzpatrickQuestions;
    private FitzpatrickQuestionPresenter m_FitzpatrickQuestionPresenter;
    private ArrayList<String> m_Explained;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitzpatrick_question);
        initLayout("Fitzpatrick",this);
        getHeader().setTitle(getString(R.string.choose_your_skin_type));
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A missing extra falls back to question1's value. The same number is then used two ways:
        // directly as an index into AvailableQuestions.values(), and minus one as an index into
        // m_Explained. For example, a value of 2 picks values()[2] and the second explanation
        // string.
        currentQuestionValue =  getIntent().getIntExtra("QUESTION", FitzpatrickQuestions.AvailableQuestions.question1.getValue());
        currentQuestion = FitzpatrickQuestions.AvailableQuestions.values()[currentQuestionValue];

        m_InfoView = (InfoView)findViewById(R.id.view_info);
        m_TextQuestion = (TextView)findViewById(R.id.text_question_real);

        // Holds five explanations in question order. With the minus-one indexing below, only
        // values 1 to 5 work; any other value throws IndexOutOfBoundsException when the info text
        // is set.
        m_Explained = new ArrayList<String>();
        m_Explained.add(getString(R.string.text_info_fitzpatrick_question_1));
        m_Explained.add(getString(R.string.text_info_fitzpatrick_question_2));
        m_Explained.add(getString(R.string.text_info_fitzpatrick_question_3));
        m_Explained.add(getString(R.string.text_info_fitzpatrick_question_4));
        m_Explained.add(getString(R.string.text_info_fitzpatrick_question_5));

        m_InfoView.setInformation(m_Explained.get(currentQuestionValue - 1));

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

        mQuestionText = (TextView)findViewById(R.id.question_text);
        mAnswer1 = (Button)findViewById(R.id.answer_1);
        mAnswer2 = (Button)findViewById(R.id.answer_2);
        mAnswer3 = (Button)findViewById(R.id.answer_3);
        mAnswer4 = (Button)findViewById(R.id.answer_4);
        mAnswer5 = (Button)findViewById(R.id.answer_5);
        nextButton = (Button)findViewById(R.id.button_next);

        m_FitzpatrickQuestions = new FitzpatrickQuestions(getBaseContext());
        ArrayList<String> questionsAndAnswers;
        // The returned list is read by position: index 0 is the question text and indexes 1 to 5
        // fill the answer buttons, so it must hold at least six strings.
        questionsAndAnswers = m_FitzpatrickQuestions.getQuestionsAndAnswers(currentQuestion);

        mQuestionText.setText(questionsAndAnswers.get(0));
        mAnswer1.setText(questionsAndAnswers.get(1));
        mAnswer2.setText(questionsAndAnswers.get(2));
        mAnswer3.setText(questionsAndAnswers.get(3));
        mAnswer4.setText(questionsAndAnswers.get(4));
        mAnswer5.setText(questionsAndAnswers.get(5));

        m_FitzpatrickQuestionPresenter = new FitzpatrickQuestionPresenter();
        // The presenter receives the current question here, which is why isLastQuestion is only
        // asked after this call.
        m_FitzpatrickQuestionPresenter.setView(this,currentQuestion);


        // Each button passes its own fixed AvailableAnswers constant, and selectAnswer maps those
        // constants back to the same buttons.
        mAnswer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_FitzpatrickQuestionPresenter.AnswerSelected(FitzpatrickQuestions.AvailableAnswers.answer1);
            }
        });

        mAnswer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_FitzpatrickQuestionPresenter.AnswerSelected(FitzpatrickQuestions.AvailableAnswers.answer2);
            }
        });

        mAnswer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_FitzpatrickQuestionPresenter.AnswerSelected(FitzpatrickQuestions.AvailableAnswers.answer3);
            }
        });

        mAnswer4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_FitzpatrickQuestionPresenter.AnswerSelected(FitzpatrickQuestions.AvailableAnswers.answer4);
            }
        });

        mAnswer5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_FitzpatrickQuestionPresenter.AnswerSelected(FitzpatrickQuestions.AvailableAnswers.answer5);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_FitzpatrickQuestionPresenter.nextClicked();
            }
        });

        // On the final question the Next button is relabelled as finish. redirectToNextStep uses
        // the same check to choose the destination.
        if(m_FitzpatrickQuestionPresenter.isLastQuestion()) {
            nextButton.setText(getString(R.string.button_finish));
        }

    }

    /**
     * Returns all five answer buttons to the unselected style.
     */
    @Override
    public void clearAll() {
        toggleButton(mAnswer1,false);
        toggleButton(mAnswer2,false);
        toggleButton(mAnswer3,false);
        toggleButton(mAnswer4,false);
        toggleButton(mAnswer5,false);
    }

    /**
     * Switches only the chosen button to the pressed style and leaves the others unchanged. An
     * unlisted constant falls to default and clears every button, and a null argument makes the
     * enum switch throw NullPointerException.
     */
    @Override
    public void selectAnswer(FitzpatrickQuestions.AvailableAnswers whichAnswer) {
        switch (whichAnswer) {
            case  answer1:
                toggleButton(mAnswer1,true);
                break;
            case  answer2:
                toggleButton(mAnswer2,true);
                break;
            case  answer3:
                toggleButton(mAnswer3,true);
                break;
            case  answer4:
                toggleButton(mAnswer4,true);
                break;
            case  answer5:
                toggleButton(mAnswer5,true);
                break;
            default:
                clearAll();
        }
    }

    @Override
    public void showSelectionError() {
        showToast(getString(R.string.text_select_answer),Toast.LENGTH_SHORT);
    }


    /**
     * Before the last question, this relaunches the activity with the next number; for example, 3
     * becomes 4. After the last one, a signed-in user with a non-empty UserUuid goes to
     * EditUserActivity and anyone else goes to CoinTypeActivity. The && keeps UserUuid from being
     * read when Utils.isSignedIn is false.
     */
    @Override
    public void redirectToNextStep() {
        if (!m_FitzpatrickQuestionPresenter.isLastQuestion()) {
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
            Intent intent = new Intent(getBaseContext(), FitzpatrickQuestionActivity.class);
            intent.putExtra("QUESTION", currentQuestionValue + 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            if(Utils.isSignedIn(this) && !DorsalorApplication.CurrentUser.UserUuid.equals("")) {
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent intent = new Intent(getBaseContext(), EditUserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent intent = new Intent(getBaseContext(), CoinTypeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        }
    }

    /**
     * true shows white text on the pressed orange background. false restores colorDorsalor text on
     * the normal orange background.
     */
    private void toggleButton (Button selectedButton, boolean toWhat) {
        if (toWhat) {
            selectedButton.setTextColor(Color.parseColor("#FFFFFF"));
            selectedButton.setBackground(getResources().getDrawable(R.drawable.button_orange_down));
        } else {
            selectedButton.setTextColor(getResources().getColor(R.color.colorDorsalor));
            selectedButton.setBackground(getResources().getDrawable(R.drawable.button_orange));

        }
    }
    /**
     * Back first hides the info overlay. Otherwise the first question leads back to
     * Fitzpatrick3Activity, and any later question relaunches this activity with the number minus
     * one; for example, 4 becomes 3.
     */
    @Override
    public void onBackPressed() {
        if (m_InfoView.getVisibility() == View.VISIBLE) {
            m_InfoView.setVisibility(View.GONE);
        }
        else {
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent intent;
            if (m_FitzpatrickQuestionPresenter.isFirstQuestion()) {
                intent = new Intent(getBaseContext(), Fitzpatrick3Activity.class);
            } else {
                intent = new Intent(getBaseContext(), FitzpatrickQuestionActivity.class);
                intent.putExtra("QUESTION", currentQuestionValue - 1);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

}
