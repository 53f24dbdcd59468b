/*
 * Collects a user's skin, hair and eye colour and five questionnaire answers in a FitzpatrickData
 * object and turns them into one numeric skin-type value. The selection methods and setAnswer fill
 * fields of that object, and calculateFitzpatrickValue sums all eight values minus one each and
 * scales the sum linearly.
 */
package com.dallero.domain.services.fitzpatrick;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.fitzpatrick.EyeColor;
import com.dallero.data.entity.fitzpatrick.FitzpatrickData;
import com.dallero.data.entity.fitzpatrick.HairColor;
import com.dallero.data.entity.fitzpatrick.SkinColor;
import com.dallero.utils.Utils;

/**
 * Works on the object held in DorsalorApplication.CurrentFitzpatrickData, so the setters change that
 * shared object directly.
 */
public class FitzpatrickService {

    private FitzpatrickData mFitzpatrickData;

    public FitzpatrickService ()
    {
        mFitzpatrickData = DorsalorApplication.CurrentFitzpatrickData;
    }

    public FitzpatrickData GetFitzpatrickData()  {  return mFitzpatrickData;  }


    /**
     * Only the _2 fields of the colour data are written here, and these are the ones
     * calculateFitzpatrickValue reads.
     */
    public void selectSkinColor(SkinColor color) {mFitzpatrickData.SkinColor_2 = color;}

    public void selectHairColor(HairColor color) { mFitzpatrickData.HairColor_2 = color; }

    public void selectEyeColor(EyeColor color) { mFitzpatrickData.EyeColor_2 = color; }

    /**
     * After a reset this service holds a new object, separate from
     * DorsalorApplication.CurrentFitzpatrickData.
     */
    public void resetFitzpatrickData() { mFitzpatrickData = new FitzpatrickData(); }

    /**
     * All eight fields are dereferenced, so every one must be set before calling or a
     * NullPointerException is thrown.
     */
    public double calculateFitzpatrickValue() {
        // Each value is reduced by 1, so an input of 1 adds nothing to the sum.
        double answer_sum = mFitzpatrickData.SkinColor_2.getValue() - 1;
        answer_sum += mFitzpatrickData.EyeColor_2.getValue() - 1;
        answer_sum += mFitzpatrickData.HairColor_2.getValue() - 1;
        answer_sum += mFitzpatrickData.Question1Answer.getValue() - 1;
        answer_sum += mFitzpatrickData.Question2Answer.getValue() - 1;
        answer_sum += mFitzpatrickData.Question3Answer.getValue() - 1;
        answer_sum += mFitzpatrickData.Question4Answer.getValue() - 1;
        answer_sum += mFitzpatrickData.Question5Answer.getValue() - 1;

        // If every value is 1 the sum is 0 and the result is 0.4321; a sum of 10 gives 10 × 0.1724
        // + 0.4321 = 2.1561.
        answer_sum = answer_sum * 0.1724 + 0.4321;

        Utils.log(("SKIN TYPE " + answer_sum));
        return answer_sum;
    }

    /**
     * AvailableQuestions.none has no case, so passing it changes nothing.
     */
    public void setAnswer(FitzpatrickQuestions.AvailableQuestions question, FitzpatrickQuestions.AvailableAnswers answer)
    {
        switch (question) {
            case question1:
                mFitzpatrickData.Question1Answer = answer;
                break;
            case question2:
                mFitzpatrickData.Question2Answer = answer;
                break;
            case question3:
                mFitzpatrickData.Question3Answer = answer;
                break;
            case question4:
                mFitzpatrickData.Question4Answer = answer;
                break;
            case question5:
                mFitzpatrickData.Question5Answer = answer;
                break;
        }
    }
}
