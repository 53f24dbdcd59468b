/*
 * Screen operations the eye-colour presenter calls to highlight, clear, advance or report no
 * choice.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.data.entity.fitzpatrick.EyeColor;

public interface Fitzpatrick1View
{
    void selectPicture(EyeColor eyeColor);

    void clearAll();

    void redirectToNextStep();

    void showSelectionError();
}
