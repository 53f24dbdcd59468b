/*
 * Callbacks the start-up presenter drives around its background app update.
 */
package com.dallero.presenter.common;

public interface IStartUpView {
    void showDataLoading();
    void hideDataLoading();
    void updateOk(boolean fetchedProgram);
    void updateFailed();
}
