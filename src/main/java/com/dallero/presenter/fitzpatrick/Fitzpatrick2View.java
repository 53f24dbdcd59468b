/*
 * Screen operations the hair-colour presenter calls to highlight, clear, advance or report no
 * choice.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.data.entity.fitzpatrick.HairColor;

public interface Fitzpatrick2View
{
    void selectPicture(HairColor hairColor);

    void clearAll();

    void redirectToNextStep();

    void showSelectionError();
}
