/*
 * Screen operations the skin-colour presenter calls to highlight, clear, advance or report no
 * choice.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.data.entity.fitzpatrick.SkinColor;

public interface Fitzpatrick3View
{
    void selectPicture(SkinColor skinColor);

    void clearAll();

    void redirectToNextStep();

    void showSelectionError();
}
