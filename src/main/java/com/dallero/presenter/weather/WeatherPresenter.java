/*
 * Drives the weather screen by turning combined weather and UV data into a WeatherModel and
 * pushing it to the view. Network loads use a new WeatherAndUvDataSubscriber and a delayed loading
 * spinner. Database loads reuse one DbWeatherAndUvDataSubscriber and show no spinner. On success
 * both paths call BuildWeatherModel, which replaces m_CurrentWeatherModel, and resume() repaints
 * the view from that stored model. pause and destroy cancel the current network subscription and
 * the spinner timer.
 */
package com.dallero.presenter.weather;

import android.content.Context;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.entity.weather.PreferedWatherInfoEnum;
import com.dallero.data.exception.uv.UvWebServiceException;
import com.dallero.data.exception.weather.WeatherWebServiceException;
import com.dallero.domain.entity.UvAndWeatherData;
import com.dallero.domain.exception.NoLocationAvaliableEception;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.user.UserService;
import com.dallero.domain.services.uv.UvService;
import com.dallero.domain.services.weather.WeatherService;
import com.dallero.presenter.common.DefaultSubscriber;
import com.dallero.presenter.common.IPresenter;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.functions.Action1;

public class WeatherPresenter implements IPresenter {

    /**
     * The constructor sets Celsius, and BuildWeatherModel passes this value to every temperature
     * lookup.
     */
    public WeatherService.TemperatureType currentTemperatureType;
    /**
     * Read once from the user's saved preference in the constructor, then used for all UV values
     * and for the toggle button.
     */
    public UvDataType currentUvDataType;
    /**
     * Null until resume() loads it from the user service or TogglePreferedWeatherInfo sets it.
     */
    public PreferedWatherInfoEnum currentPreferedWatherInfo;
    private final UserService m_UserService;

    private Observable<Long> m_SpinnerObservable;
    private IThreadProvider m_ThreadProvider;

    private Subscription m_SpinnerSubscription;
    /**
     * The model built last. It is null before any successful load and after a network error.
     */
    private WeatherModel m_CurrentWeatherModel;
    private WeatherAndUvDataSubscriber m_WeatherAndUvDataSubscriber;
    private DbWeatherAndUvDataSubscriber m_DbWeatherAndUvDataSubscriber;
    private Context m_Context;

    private final IWeatherView m_WeatherView;
    private final UvService m_UvService;
    private final WeatherService m_WeatherService;

    public WeatherPresenter(Context context, IWeatherView weatherView) {

        m_Context = context;
        m_WeatherService = new WeatherService(m_Context);
        m_WeatherView = weatherView;
        m_UserService = new UserService(m_Context);
        m_UvService= new UvService(m_Context);

        currentTemperatureType = WeatherService.TemperatureType.Celsius;
        currentUvDataType = m_UserService.getPreferedUVDataType();

        // Created once and reused for every database load; unsubscribe() does not cancel it.
        m_DbWeatherAndUvDataSubscriber = new DbWeatherAndUvDataSubscriber();

        m_ThreadProvider = new ThreadProvider();
    }

    /**
     * Only the newest network subscriber is kept in the field, so pause and destroy cancel only
     * that one.
     */
    public void getWeatherAndUvData() {

        showSpinner();

        m_WeatherAndUvDataSubscriber = new WeatherAndUvDataSubscriber();
        m_WeatherService.observeNewestWeatherAndUvData(m_WeatherAndUvDataSubscriber);
    }

    /**
     * Loads without a spinner; results and errors go to the shared database subscriber.
     */
    public void getWeatherAndUvDataFromDb() {

        m_WeatherService.observableDbUvAndWeatherData(m_DbWeatherAndUvDataSubscriber);
    }

    /**
     * Same flow as getWeatherAndUvData, but the service is asked for data after a location change.
     */
    public void getWeatherAndUvDataAfterLocationChange() {

        showSpinner();

        m_WeatherAndUvDataSubscriber = new WeatherAndUvDataSubscriber();
        m_WeatherService.observeNewestWeatherAndUvDataAfterLocationChange(m_WeatherAndUvDataSubscriber);
    }

    /**
     * Saves the preference first, then updates the field and refreshes the button with the
     * unchanged UV data type.
     */
    public void TogglePreferedWeatherInfo(PreferedWatherInfoEnum preferedWatherInfo) {
        m_UserService.savePreferedWatherInfo(preferedWatherInfo);
        currentPreferedWatherInfo = preferedWatherInfo;
        m_WeatherView.ToggleShowButton(preferedWatherInfo, currentUvDataType);
    }


    /**
     * Repaints from the stored model without loading anything. FillTopWeatherUvInfo receives null
     * when nothing has loaded, and the location line then shows the no-location state.
     */
    @Override public void resume() {
        currentPreferedWatherInfo = m_UserService.getPreferedWatherInfo();
        m_WeatherView.ToggleShowButton(currentPreferedWatherInfo, currentUvDataType);
        m_WeatherView.FillTopWeatherUvInfo(m_CurrentWeatherModel);
        if(m_CurrentWeatherModel == null)
            m_WeatherView.SetNoLocationInfo();
        else
            m_WeatherView.SetLocation(m_CurrentWeatherModel);
    }


    @Override public void pause() {

        unsubscribe();
    }

    @Override public void destroy() {

        unsubscribe();
    }

    /**
     * Cancels any running timer first, so repeated loads leave a single timer. The loading message
     * appears only if the delay passes before hideSpinner runs.
     */
    private void showSpinner() {

        unsubscribeSpinner();
        m_SpinnerObservable = Observable.timer(m_Context.getResources().getInteger(R.integer.showLoadingSpinnerOnWeatherScreenDelayMs), TimeUnit.MILLISECONDS);
        m_SpinnerSubscription = m_SpinnerObservable.observeOn(m_ThreadProvider.mainThread())
                                                   .subscribeOn(m_ThreadProvider.newThread())
                                                   .subscribe(new SpinnerSubscriber());
    }

    private void hideSpinner() {

        unsubscribeSpinner();
        m_WeatherView.HideDataLoadingMessage();
    }

    private class SpinnerSubscriber implements Action1<Long> {

        @Override public void call(Long aLong) {

            m_WeatherView.ShowDataLoadingMessage();
        }
    }

    private void unsubscribe() {

        unsubscribeWeatherAndUv();
        unsubscribeSpinner();
    }

    private void unsubscribeWeatherAndUv() {

        if (m_WeatherAndUvDataSubscriber != null && !m_WeatherAndUvDataSubscriber.isUnsubscribed())
            m_WeatherAndUvDataSubscriber.unsubscribe();
    }

    private void unsubscribeSpinner() {

        if (m_SpinnerSubscription != null && !m_SpinnerSubscription.isUnsubscribed())
            m_SpinnerSubscription.unsubscribe();
    }

    /**
     * Builds a new WeatherModel from one combined result and stores it in m_CurrentWeatherModel.
     * Day-dependent values use the weather data's timezone. For example, where the local date is
     * already a day ahead of UTC, the day name and today's maxima are taken from the local date.
     * UV fields are set only for a non-empty UV list; otherwise city and country stay null and
     * both UV values stay 0.
     */
    private void BuildWeatherModel(UvAndWeatherData weatherAndUvData) {

        Calendar calendarUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calendarLocal = Calendar.getInstance(TimeZone.getTimeZone(weatherAndUvData.Weather.timezone));
        // A separate instance, so the day-list call does not share a Calendar object with the
        // calls given calendarLocal.
        Calendar calendarLocalForDailyUvWeatherDataList = Calendar.getInstance(TimeZone.getTimeZone(weatherAndUvData.Weather.timezone));
        // The index picks the day name from the weekDays resource array, which also names each
        // entry of the day list below.
        int currentLocalDayOfWeek = Utils.getWeekDayCommonIndex(calendarLocal);
        String[] daysOfWeekStringArray = m_Context.getResources().getStringArray(R.array.weekDays);

        m_CurrentWeatherModel = new WeatherModel();
        m_CurrentWeatherModel.currentDayName = daysOfWeekStringArray[currentLocalDayOfWeek];

        if(weatherAndUvData.Uv != null && weatherAndUvData.Uv.size() != 0) {
            // City and country come from the first UV entry only.
            m_CurrentWeatherModel.currentLocationCity = weatherAndUvData.Uv.get(0).LocationCity;
            m_CurrentWeatherModel.currentLocationCountry = weatherAndUvData.Uv.get(0).LocationCountry;
            m_CurrentWeatherModel.currentUvValue = m_UvService.getCurrentUvIndex(weatherAndUvData.Uv, calendarLocal, currentUvDataType);
            m_CurrentWeatherModel.todayMaxUvValue = m_UvService.getMaxUvForDay(weatherAndUvData.Uv, currentUvDataType, calendarLocal);

        }

        m_CurrentWeatherModel.currentTemperatureValue = m_WeatherService.getCurrentTemperature(weatherAndUvData.Weather, currentTemperatureType);
        m_CurrentWeatherModel.currentWeatherIcon = m_WeatherService.getCurrentWeatherIcon(weatherAndUvData.Weather);
        m_CurrentWeatherModel.todayMaxTempValue = m_WeatherService.getMaxTemperatureForDay(weatherAndUvData.Weather, currentTemperatureType, calendarLocal);

        m_CurrentWeatherModel.weatherHourInfoLst = m_WeatherService.getHourInfoList(weatherAndUvData.Weather, weatherAndUvData.Uv, calendarUtc, calendarLocal, currentTemperatureType, currentUvDataType);
        // Passes 14 as the last argument of the day-list call; each returned entry's DayIndex then
        // picks its name from the same weekDays array.
        m_CurrentWeatherModel.weatherDayInfoLst = m_WeatherService.getDayInfoList(weatherAndUvData.Weather, weatherAndUvData.Uv, calendarLocalForDailyUvWeatherDataList, currentTemperatureType, currentUvDataType, 14);
        for (int i = 0; i < m_CurrentWeatherModel.weatherDayInfoLst.size(); i++) {
            m_CurrentWeatherModel.weatherDayInfoLst.get(i).Day = daysOfWeekStringArray[m_CurrentWeatherModel.weatherDayInfoLst.get(i).DayIndex];
        }
    }

    private class WeatherAndUvDataSubscriber extends DefaultSubscriber<UvAndWeatherData> {

        @Override public void onCompleted() {

            hideSpinner();
        }

        /**
         * Clears the model and the top info before hiding the spinner, so an error leaves no stale
         * data shown. Both web service exceptions get the same download-failure message, and any
         * unrecognised error is rethrown after the view is reset.
         */
        @Override public void onError(Throwable e) {

            m_CurrentWeatherModel = null;
            m_WeatherView.FillTopWeatherUvInfo(m_CurrentWeatherModel);
            hideSpinner();

            if (e instanceof WeatherWebServiceException) {
                m_WeatherView.ShowFailedToDownloadDataMessage();
            } else if (e instanceof UvWebServiceException) {
                m_WeatherView.ShowFailedToDownloadDataMessage();
            } else if (e instanceof NoLocationAvaliableEception) {
                m_WeatherView.SetNoLocationInfo();
                m_WeatherView.ShowLocationNotAvailableMessage();
            } else {
                throw Exceptions.propagate(e);
            }
        }

        /**
         * The spinner is not touched here; onCompleted hides it.
         */
        @Override public void onNext(UvAndWeatherData weatherAndUvData) {
            BuildWeatherModel(weatherAndUvData);
            m_WeatherView.FillTopWeatherUvInfo(m_CurrentWeatherModel);
            m_WeatherView.SetLocation(m_CurrentWeatherModel);
        }
    }

    private class DbWeatherAndUvDataSubscriber extends DefaultSubscriber<UvAndWeatherData> {

        @Override
        public void onError(Throwable e) {
            m_CurrentWeatherModel = null;
            m_WeatherView.FillTopWeatherUvInfo(m_CurrentWeatherModel);
            // Every database error shows the no-location state after clearing the model. There is
            // no spinner to hide.
            m_WeatherView.SetNoLocationInfo();
        }

        @Override
        public void onNext(UvAndWeatherData data) {
            // A null result shows the no-location state but leaves m_CurrentWeatherModel
            // unchanged, so the final call repaints the top info from the earlier model.
            if(data != null) {
                BuildWeatherModel(data);
                m_WeatherView.FillTopWeatherUvInfo(m_CurrentWeatherModel);
                m_WeatherView.SetLocation(m_CurrentWeatherModel);
            }
            else {
                m_WeatherView.SetNoLocationInfo();
            }
            m_WeatherView.FillTopWeatherUvInfo(m_CurrentWeatherModel);
        }
    }
}
