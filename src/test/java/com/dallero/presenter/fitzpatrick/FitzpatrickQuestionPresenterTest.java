/*
 * Drives FitzpatrickQuestionPresenter through a stub view that only counts redirects and selection
 * errors. It checks the skin score and type left on DorsalorApplication.CurrentUser. Each test
 * first resets the static CurrentFitzpatrickData and CurrentUser, because results are read from
 * those globals. JUnit makes a fresh instance per test, so the counters start at zero in each.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.fitzpatrick.EyeColor;
import com.dallero.data.entity.fitzpatrick.FitzpatrickData;
import com.dallero.data.entity.fitzpatrick.HairColor;
import com.dallero.data.entity.fitzpatrick.SkinColor;
import com.dallero.domain.services.fitzpatrick.FitzpatrickQuestions.AvailableAnswers;
import com.dallero.domain.services.fitzpatrick.FitzpatrickQuestions.AvailableQuestions;
import com.dallero.domain.services.fitzpatrick.FitzpatrickService;
import com.dallero.host.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class FitzpatrickQuestionPresenterTest {
    private int errors;
    private int redirects;

    private final FitzpatrickQuestionView view = new FitzpatrickQuestionView() {
        public void selectAnswer(AvailableAnswers answer) {
        }

        public void clearAll() {
        }

        public void redirectToNextStep() {
            redirects++;
        }

        public void showSelectionError() {
            errors++;
        }
    };

    /** Answers the three colour steps and the five questions as the screens do; returns the user. */
    private UserData answer(EyeColor eye, HairColor hair, SkinColor skin, AvailableAnswers... answers) {
        DorsalorApplication.CurrentFitzpatrickData = new FitzpatrickData();
        DorsalorApplication.CurrentUser = new UserData();
        FitzpatrickService service = new FitzpatrickService();
        service.selectEyeColor(eye);
        service.selectHairColor(hair);
        service.selectSkinColor(skin);
        for (int i = 0; i < 5; i++) {
            FitzpatrickQuestionPresenter presenter = new FitzpatrickQuestionPresenter();
            presenter.setView(view, AvailableQuestions.values()[i + 1]);
            presenter.AnswerSelected(answers[i]);
            presenter.nextClicked();
        }
        return DorsalorApplication.CurrentUser;
    }

    @Test
    public void scoreIsLinearInTheEightAnswersAndTheTypeIsClampedToOneToSix() {
        UserData lightest = answer(EyeColor.light_blue, HairColor.light_blond, SkinColor.pale, AvailableAnswers.answer1,
                AvailableAnswers.answer1, AvailableAnswers.answer1, AvailableAnswers.answer1, AvailableAnswers.answer1);
        assertEquals(0.4321, lightest.SkinTypeDecimal, 1e-9);
        assertEquals(1, lightest.SkinType);

        UserData darkest = answer(EyeColor.black, HairColor.black, SkinColor.black, AvailableAnswers.answer5,
                AvailableAnswers.answer5, AvailableAnswers.answer5, AvailableAnswers.answer5, AvailableAnswers.answer5);
        assertEquals(32 * 0.1724 + 0.4321, darkest.SkinTypeDecimal, 1e-9);
        assertEquals(5, darkest.SkinType);
        assertEquals(10, redirects);
    }

    @Test
    public void nextWithoutAnAnswerShowsTheErrorAndLeavesTheUserAlone() {
        DorsalorApplication.CurrentFitzpatrickData = new FitzpatrickData();
        DorsalorApplication.CurrentUser = new UserData();
        DorsalorApplication.CurrentUser.SkinTypeDecimal = 2.5;
        for (AvailableQuestions question : new AvailableQuestions[] {AvailableQuestions.question1, AvailableQuestions.question5}) {
            FitzpatrickQuestionPresenter presenter = new FitzpatrickQuestionPresenter();
            presenter.setView(view, question);
            presenter.nextClicked();
        }
        assertEquals(2, errors);
        assertEquals(0, redirects);
        assertEquals(2.5, DorsalorApplication.CurrentUser.SkinTypeDecimal, 0);
    }
}
