/*
 * Operations the question presenter invokes to mark an answer, clear marks, move on or flag a
 * missing answer.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.domain.services.fitzpatrick.FitzpatrickQuestions.AvailableAnswers;

public interface FitzpatrickQuestionView
{
    void selectAnswer(AvailableAnswers answer);
    void clearAll();
    void redirectToNextStep();
    void showSelectionError();
}
