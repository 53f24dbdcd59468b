/*
 * Declares three no-argument callbacks that a bottom menu host implements.
 */
package com.dallero.view;

public interface IBottomMenuContainer {

	void finishActivity();

	void showPopUpCommingSoon();

    void showNoWeatherConsent();

}
