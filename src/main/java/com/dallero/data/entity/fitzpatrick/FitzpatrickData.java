/*
 * Collects one person's Fitzpatrick inputs: eye, hair and skin color plus the answers to five
 * questions, each typed as AvailableAnswers.
 */
package com.dallero.data.entity.fitzpatrick;

import com.dallero.domain.services.fitzpatrick.FitzpatrickQuestions.AvailableAnswers;

public class FitzpatrickData
{
	public EyeColor EyeColor_2;
	public HairColor HairColor_2;
	public SkinColor SkinColor_2;
	
	public AvailableAnswers Question1Answer;
	public AvailableAnswers Question2Answer;
	public AvailableAnswers Question3Answer;
	public AvailableAnswers Question4Answer;
	public AvailableAnswers Question5Answer;

	/**
	 * Every field starts at its none or no_answer value, so a new, unanswered record holds no
	 * nulls and each field can be read before it is set.
	 */
	public FitzpatrickData(){
		EyeColor_2 = EyeColor.none;
		HairColor_2 = HairColor.none;
		SkinColor_2 = SkinColor.none;
		Question1Answer = AvailableAnswers.no_answer;
		Question2Answer = AvailableAnswers.no_answer;
		Question3Answer = AvailableAnswers.no_answer;
		Question4Answer = AvailableAnswers.no_answer;
		Question5Answer = AvailableAnswers.no_answer;
	}
}
