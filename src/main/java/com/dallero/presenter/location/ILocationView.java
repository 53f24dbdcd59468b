/*
 * Screen operations the location presenter drives: keeping or restoring a location, toggling a
 * spinner, showing failure, and redirecting.
 */
package com.dallero.presenter.location;

public interface ILocationView
{
    void SaveNewLocation();
    void OverwritteOldLocation();
    void SaveOldLocation();
    void NavigateToTheOldLoaction();
    void ShowSpinner();
    void HideSpinner();
    void ShowCouldntChangeLocationMessage();
    void RedirectToPlanYourDayScreen();
    void RedirectToUvIndexActivity();
    void RedirectToWeatherScreen();
    void RedirectToCoinScreen();
}
