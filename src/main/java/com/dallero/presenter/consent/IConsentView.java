/*
 * Screen actions the consent presenter triggers after saving, deleting or loading consent.
 */
package com.dallero.presenter.consent;

public interface IConsentView
{
    void goToSettings();
    void logUserOff();
    void showError(String message);
    void showConsent(boolean showConsentDialog, boolean googleAnalytics, boolean firebaseAnalytics, boolean dataSharing);
}
