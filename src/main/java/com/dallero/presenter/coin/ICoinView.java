/*
 * Callback through which CoinPresenter pushes the assembled CoinInfo to the screen.
 */
package com.dallero.presenter.coin;

import com.dallero.domain.entity.CoinInfo;

public interface ICoinView {
    void updateUI(CoinInfo coinInfo);
}
