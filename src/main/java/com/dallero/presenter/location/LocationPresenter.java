/*
 * Changes the user's location by fetching data for it, then either commits the change or abandons
 * it. Both fetch methods show a spinner and hand an RxJava subscriber to a service. The subscriber
 * hides the spinner and either saves the new location or restores the old one. The combined
 * weather and UV fetch always ends on the weather screen, while the UV-only fetch returns to the
 * screen named by a RedirectToActivity value.
 */
package com.dallero.presenter.location;

import android.content.Context;
import android.support.v4.util.Pair;

import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.exception.uv.UvWebServiceException;
import com.dallero.data.exception.weather.WeatherWebServiceException;
import com.dallero.domain.entity.UvAndWeatherData;
import com.dallero.domain.services.uv.UvService;
import com.dallero.domain.services.weather.WeatherService;
import com.dallero.presenter.common.DefaultSubscriber;

import java.util.ArrayList;

import rx.exceptions.Exceptions;

public class LocationPresenter
{
    /**
     * The screen to return to after a location change; GoBack maps each constant to one view
     * redirect.
     */
    public enum RedirectToActivity
    {
        PlanYourDay,
        Weather,
        UvIndex,
        Coin
    }

    private final ILocationView m_LocationView;
    private final WeatherService m_WeatherService;
    private final UvService m_UvService;

    public LocationPresenter(final Context context, final ILocationView locationView)
    {
        m_LocationView = locationView;
        m_WeatherService = new WeatherService(context);
        m_UvService = new UvService(context);
    }

    public void getUvAndWeatherDataForNewLocation()
    {
        m_LocationView.ShowSpinner();
        // This subscriber overrides only onCompleted and onError. On completion it saves the new
        // location and opens the weather screen.
        m_WeatherService.observeNewestWeatherAndUvDataAfterLocationChange(new WeatherAndUvDataSubscriber());
    }

    public void getUvDataForNewLocation(final Pair<Double, Double> newLocation, RedirectToActivity goBackTo)
    {
        m_LocationView.ShowSpinner();
        // The target screen travels with the subscriber, so it can return there once the UV
        // request finishes.
        m_UvService.observeUvDataForNewLocation(new UvDataSubscriber(goBackTo), newLocation);
    }

    /**
     * Keeps the previous location without fetching anything and returns straight to the requested
     * screen.
     */
    public void UseOldLocation(RedirectToActivity redirectToActivity)
    {
        m_LocationView.SaveOldLocation();
        m_LocationView.NavigateToTheOldLoaction();
        GoBack(redirectToActivity);
    }

    public void GoBack(RedirectToActivity redirectToActivity)
    {
        // Each of the four constants has its own case, so every value triggers exactly one
        // redirect.
        switch(redirectToActivity)
        {
            case PlanYourDay:
                m_LocationView.RedirectToPlanYourDayScreen();
                break;
            case UvIndex:
                m_LocationView.RedirectToUvIndexActivity();
                break;
            case Weather:
                m_LocationView.RedirectToWeatherScreen();
                break;
            case Coin:
                m_LocationView.RedirectToCoinScreen();
                break;
        }
    }

    private class WeatherAndUvDataSubscriber extends DefaultSubscriber<UvAndWeatherData>
    {
        @Override
        public void onCompleted()
        {
            // The new location is saved and overwrites the old one only on success, before the
            // spinner is hidden and the user leaves.
            m_LocationView.SaveNewLocation();
            m_LocationView.OverwritteOldLocation();
            m_LocationView.HideSpinner();
            m_LocationView.RedirectToWeatherScreen();
        }

        @Override
        public void onError(Throwable e)
        {
            // For every error, including the ones rethrown below, the old location is saved and
            // the spinner hidden first, so the screen is not left busy.
            m_LocationView.SaveOldLocation();
            m_LocationView.HideSpinner();
            if (e instanceof WeatherWebServiceException)
            {
                m_LocationView.NavigateToTheOldLoaction();
                m_LocationView.ShowCouldntChangeLocationMessage();
            }
            else if (e instanceof UvWebServiceException)
            {
                m_LocationView.NavigateToTheOldLoaction();
                m_LocationView.ShowCouldntChangeLocationMessage();
            }
            else
            {
                // Exceptions.propagate rethrows runtime exceptions and errors as they are and
                // wraps checked ones in a RuntimeException.
                throw Exceptions.propagate(e);
            }
        }
    }

    private class UvDataSubscriber extends DefaultSubscriber<ArrayList<UVDataInfo>>
    {
        /**
         * The target screen, fixed when the UV fetch starts.
         */
        private RedirectToActivity m_redirectToActivity;

        public UvDataSubscriber(RedirectToActivity redirectTo)
        {
            m_redirectToActivity = redirectTo;
        }

        @Override
        public void onCompleted()
        {
            m_LocationView.SaveNewLocation();
            m_LocationView.OverwritteOldLocation();
            m_LocationView.HideSpinner();

            // Unlike the combined fetch, success here returns to whichever screen started the
            // change.
            GoBack(m_redirectToActivity);
        }

        @Override
        public void onError(Throwable e)
        {
            m_LocationView.SaveOldLocation();
            m_LocationView.HideSpinner();
            // Weather errors get the same recovery as UV errors: go back to the old location and
            // tell the user the change failed.
            if (e instanceof WeatherWebServiceException)
            {
                m_LocationView.NavigateToTheOldLoaction();
                m_LocationView.ShowCouldntChangeLocationMessage();
            }
            else if (e instanceof UvWebServiceException)
            {
                m_LocationView.NavigateToTheOldLoaction();
                m_LocationView.ShowCouldntChangeLocationMessage();
            }
            else
            {
                // Any other failure is rethrown after the old location is saved and the spinner
                // hidden.
                throw Exceptions.propagate(e);
            }
        }
    }
}
