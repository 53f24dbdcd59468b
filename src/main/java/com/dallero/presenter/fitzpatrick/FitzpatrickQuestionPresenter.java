/*
 * Runs one screen of the Fitzpatrick questionnaire, bound by setView to a single question from
 * question1 to question5. Picks are stored through the service and read back through getAnswer,
 * which maps the question to its matching answer field. Advancing is refused while that answer is
 * no_answer. On question5 the service's computed score is written to the current user, both as a
 * decimal and as a whole skin type clamped to 1–6, and then the stored data is reset.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.DorsalorApplication;
import com.dallero.domain.services.fitzpatrick.FitzpatrickQuestions.AvailableAnswers;
import com.dallero.domain.services.fitzpatrick.FitzpatrickQuestions.AvailableQuestions;
import com.dallero.domain.services.fitzpatrick.FitzpatrickService;

public class FitzpatrickQuestionPresenter
{
    private FitzpatrickQuestionView m_FitzpatrickQuestionView;
    private FitzpatrickService m_FitzpatrickService;
    /**
     * The question this screen answers; getAnswer, AnswerSelected and the first or last checks all
     * depend on it.
     */
    private AvailableQuestions m_CurrentQuestion;

    public FitzpatrickQuestionPresenter()
    {
        m_FitzpatrickService = new FitzpatrickService();
    }

    /**
     * Must run before AnswerSelected and nextClicked, which use the view and question set here.
     * The stored answer is shown at once, even when it is no_answer.
     */
    public void setView(FitzpatrickQuestionView view, AvailableQuestions currentQuestion)
    {
        m_FitzpatrickQuestionView = view;
        m_CurrentQuestion = currentQuestion;
        m_FitzpatrickQuestionView.selectAnswer(getAnswer(m_CurrentQuestion));
    }

    public void AnswerSelected(AvailableAnswers answer)
    {
        m_FitzpatrickQuestionView.clearAll();
        m_FitzpatrickQuestionView.selectAnswer(answer);
        // The service stores the answer under the question fixed by setView, so the same presenter
        // always writes the same field.
        m_FitzpatrickService.setAnswer(m_CurrentQuestion, answer);
    }

    public boolean isLastQuestion()
    {
        return m_CurrentQuestion == AvailableQuestions.question5;
    }

    public boolean isFirstQuestion()
    {
        return m_CurrentQuestion == AvailableQuestions.question1;
    }

    public void nextClicked()
    {
        // Every question, the last one included, must have an answer before anything else happens.
        if (getAnswer(m_CurrentQuestion) == AvailableAnswers.no_answer)
        {
            m_FitzpatrickQuestionView.showSelectionError();
        }
        else
        {
            if (isLastQuestion())
            {
                // The cast truncates toward zero: a score of 3.7 gives type 3, 0.4 gives 0 and is
                // raised to 1, and 7.2 gives 7 and is lowered to 6.
                DorsalorApplication.CurrentUser.SkinTypeDecimal = m_FitzpatrickService.calculateFitzpatrickValue();
                DorsalorApplication.CurrentUser.SkinType = (int) DorsalorApplication.CurrentUser.SkinTypeDecimal;
                if (DorsalorApplication.CurrentUser.SkinType < 1)
                {
                    DorsalorApplication.CurrentUser.SkinType = 1;
                }
                else if (DorsalorApplication.CurrentUser.SkinType > 6)
                {
                    DorsalorApplication.CurrentUser.SkinType = 6;
                }

                // The reset comes after the score is stored on the user, so the result stays while
                // the questionnaire data is cleared.
                m_FitzpatrickService.resetFitzpatrickData();
                m_FitzpatrickQuestionView.redirectToNextStep();
            }
            else
            {
                m_FitzpatrickQuestionView.redirectToNextStep();
            }
        }
    }

    /**
     * Reads the answer saved for the given question from freshly fetched service data. The default
     * branch returns no_answer, so any other constant counts as unanswered.
     */
    private AvailableAnswers getAnswer(AvailableQuestions questionsNr)
    {
        switch (questionsNr)
        {
            case question1:
                return m_FitzpatrickService.GetFitzpatrickData().Question1Answer;
            case question2:
                return m_FitzpatrickService.GetFitzpatrickData().Question2Answer;
            case question3:
                return m_FitzpatrickService.GetFitzpatrickData().Question3Answer;
            case question4:
                return m_FitzpatrickService.GetFitzpatrickData().Question4Answer;
            case question5:
                return m_FitzpatrickService.GetFitzpatrickData().Question5Answer;
            default:
                return AvailableAnswers.no_answer;
        }
    }
}
