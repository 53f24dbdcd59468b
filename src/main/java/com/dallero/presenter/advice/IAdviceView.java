/*
 * Callback through which AdvicePresenter hands advice lists to the screen.
 */
package com.dallero.presenter.advice;

import com.dallero.domain.entity.AdviceInfo;

import java.util.ArrayList;

public interface IAdviceView {
    void updateList(ArrayList<AdviceInfo> results);
}
