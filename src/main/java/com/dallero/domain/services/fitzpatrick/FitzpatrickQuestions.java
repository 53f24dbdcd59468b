/*
 * Supplies the localized text for the five skin-type questions and their answers. A caller passes
 * an AvailableQuestions value and gets back a list whose first entry is the question text and
 * whose next five entries are the answers, so list index i holds the answer whose AvailableAnswers
 * value is i. The integer values of both enums run from 0 to 5, with 0 marking no question or no
 * answer.
 */
package com.dallero.domain.services.fitzpatrick;

import android.content.Context;

import com.dorsalor.suncoach.R;

import java.util.ArrayList;

public class FitzpatrickQuestions {
    /**
     * Used only to look up string resources, so it must be set to a valid Context before
     * getQuestionsAndAnswers is called.
     */
    private Context mContext;

    /**
     * The value 0 (none) has no text, and getQuestionsAndAnswers returns an empty list for it.
     */
    public enum AvailableQuestions {none(0), question1(1), question2(2), question3(3), question4(4), question5(5);

        private final int value;

        public int getValue() { return value; }

        AvailableQuestions(int v) {
            value = v;
        }

    }

    /**
     * no_answer has value 0, so code that subtracts 1 from these values gets -1 for an unanswered
     * question.
     */
    public enum AvailableAnswers {no_answer(0), answer1(1), answer2(2), answer3(3), answer4(4), answer5(5);

        private final int value;

        public int getValue() { return value; }

        AvailableAnswers(int v) {
            value = v;
        }

    }

    public FitzpatrickQuestions(Context c)
    {
        mContext = c;
    }

    /**
     * Each case returns six strings in a fixed order: question, then answers 1 to 5; for example
     * question3 gives the question 3 text at index 0 and question3_answer5 at index 5.
     */
    public ArrayList<String> getQuestionsAndAnswers(AvailableQuestions question) {
        ArrayList<String> questionAndAnswers = new ArrayList<>();

        // none matches no case and falls through to return the empty list.
        switch (question) {
            case question1:
                questionAndAnswers.add(mContext.getString(R.string.text_fitzpatrick_question_1));
                questionAndAnswers.add(mContext.getString(R.string.question1_answer1));
                questionAndAnswers.add(mContext.getString(R.string.question1_answer2));
                questionAndAnswers.add(mContext.getString(R.string.question1_answer3));
                questionAndAnswers.add(mContext.getString(R.string.question1_answer4));
                questionAndAnswers.add(mContext.getString(R.string.question1_answer5));
                break;
            case question2:
                questionAndAnswers.add(mContext.getString(R.string.text_fitzpatrick_question_2));
                questionAndAnswers.add(mContext.getString(R.string.question2_answer1));
                questionAndAnswers.add(mContext.getString(R.string.question2_answer2));
                questionAndAnswers.add(mContext.getString(R.string.question2_answer3));
                questionAndAnswers.add(mContext.getString(R.string.question2_answer4));
                questionAndAnswers.add(mContext.getString(R.string.question2_answer5));
                break;
            case question3:
                questionAndAnswers.add(mContext.getString(R.string.text_fitzpatrick_question_3));
                questionAndAnswers.add(mContext.getString(R.string.question3_answer1));
                questionAndAnswers.add(mContext.getString(R.string.question3_answer2));
                questionAndAnswers.add(mContext.getString(R.string.question3_answer3));
                questionAndAnswers.add(mContext.getString(R.string.question3_answer4));
                questionAndAnswers.add(mContext.getString(R.string.question3_answer5));
                break;
            case question4:
                questionAndAnswers.add(mContext.getString(R.string.text_fitzpatrick_question_4));
                questionAndAnswers.add(mContext.getString(R.string.question4_answer1));
                questionAndAnswers.add(mContext.getString(R.string.question4_answer2));
                questionAndAnswers.add(mContext.getString(R.string.question4_answer3));
                questionAndAnswers.add(mContext.getString(R.string.question4_answer4));
                questionAndAnswers.add(mContext.getString(R.string.question4_answer5));
                break;
            case question5:
                questionAndAnswers.add(mContext.getString(R.string.text_fitzpatrick_question_5));
                questionAndAnswers.add(mContext.getString(R.string.question5_answer1));
                questionAndAnswers.add(mContext.getString(R.string.question5_answer2));
                questionAndAnswers.add(mContext.getString(R.string.question5_answer3));
                questionAndAnswers.add(mContext.getString(R.string.question5_answer4));
                questionAndAnswers.add(mContext.getString(R.string.question5_answer5));
                break;
        }

        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        return questionAndAnswers;
    }
}
