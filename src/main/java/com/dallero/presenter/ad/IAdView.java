/*
 * Callback through which AdPresenter hands a loaded ad to the screen.
 */
package com.dallero.presenter.ad;

import com.dallero.data.entity.program.AdData;

public interface IAdView {
    void showAd(AdData adInfo);
}
