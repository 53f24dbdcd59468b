/*
 * Loads five days of UV data, either from the service or from stored data for the last saved
 * location, and turns the result or failure into view calls. Each load first cancels the spinner
 * timer and both data subscribers. It then starts a delayed loading message, which is cancelled
 * once the load completes or fails. Both subscribers pass successful lists to handleData, which
 * picks the stored algorithm day's entry or falls back to the first day and stores it. pause and
 * destroy cancel everything; pause also hides the loading message.
 */
package com.dallero.presenter.pyd;

import android.content.Context;
import android.support.v4.util.Pair;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.exception.uv.UvWebServiceException;
import com.dallero.domain.exception.InvalidUvDataException;
import com.dallero.domain.exception.NoLocationAvaliableEception;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.user.UserService;
import com.dallero.domain.services.uv.UvDayType;
import com.dallero.domain.services.uv.UvService;
import com.dallero.presenter.common.DefaultSubscriber;
import com.dallero.presenter.common.IPresenter;
import com.dallero.presenter.common.ThreadProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.functions.Action1;

public class PydPresenter implements IPresenter {

    private Context m_Context;
    private IPydView m_IPydView;

    /**
     * Pending timer that shows the loading message; hideSpinner and unsubscribe cancel it.
     */
    private Subscription m_SpinnerSubscription;
    private Observable<Long> m_SpinnerObservable;
    private UvDataSubscriber m_UvDataSubscriber;
    private DbUvDataSubscriber m_DbUvDataSubscriber;

    private final UvService m_UvService;
    private UserService m_IUserService;

    private IThreadProvider m_ThreadProvider;

    public PydPresenter(Context context, IPydView view)    {

        m_Context = context;
        m_IPydView = view;
        m_UvService = new UvService(m_Context);
        m_IUserService = new UserService(m_Context);
        m_ThreadProvider = new ThreadProvider();
    }

    @Override
    public void pause() {
        unsubscribe();
        // Hiding here keeps a message that was shown before pause from staying up after the load
        // is cancelled.
        m_IPydView.HideDataLoadingMessage();
    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {
        unsubscribe();
    }

    private void showSpinner() {
         // The message appears only after the delay set in resources, so a load that finishes
         // sooner never shows it.
         m_SpinnerObservable = Observable.timer(m_Context.getResources().getInteger(R.integer.showLoadingSpinnerOnWeatherScreenDelayMs), TimeUnit.MILLISECONDS);
        m_SpinnerSubscription = m_SpinnerObservable.observeOn(m_ThreadProvider.mainThread())
                .subscribeOn(m_ThreadProvider.newThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long id) {
                        m_IPydView.ShowDataLoadingMessage();
                    }
                });
    }

    private void hideSpinner() {
        // Cancelling first keeps a timer that has not fired yet from showing the message after it
        // was hidden.
        unsubscribeSpinner();
        m_IPydView.HideDataLoadingMessage();
    }

    private void unsubscribe() {
        unsubscribeSpinner();
        if (m_UvDataSubscriber != null && !m_UvDataSubscriber.isUnsubscribed()) {
            m_UvDataSubscriber.unsubscribe();
        }
        if (m_DbUvDataSubscriber != null && !m_DbUvDataSubscriber.isUnsubscribed()) {
            m_DbUvDataSubscriber.unsubscribe();
        } 
    }

    private void unsubscribeSpinner() {
        if (m_SpinnerSubscription != null && !m_SpinnerSubscription.isUnsubscribed()) {
            m_SpinnerSubscription.unsubscribe();
        }
    }

    public void loadUvData() {
        // Cancelling earlier loads keeps a slower, older result from overwriting this one.
        unsubscribe();
        showSpinner();

        m_UvDataSubscriber = new UvDataSubscriber();
        m_UvService.observeUvData(m_UvDataSubscriber,UvDayType.fiveDays);
    }

    public void loadUvDataFromDatabase() {
        // The location is read first and then passed to the database query, so the stored data
        // matches the last saved place.
        Pair<Double,Double> lastSavedLocation = m_IUserService.getLastSavedLocation();

        unsubscribe();
        showSpinner();

        m_DbUvDataSubscriber = new DbUvDataSubscriber();
        m_UvService.observeDbUvData(m_DbUvDataSubscriber,lastSavedLocation,UvDayType.fiveDays);
    }

    private class UvDataSubscriber extends DefaultSubscriber<ArrayList<UVDataInfo>> {

        @Override
        public void onCompleted() {
            hideSpinner();
        }

        @Override
        public void onError(Throwable e) {
            // The spinner is hidden before branching, so it goes away for every error, including
            // ones rethrown below.
            hideSpinner();
            if (e instanceof UvWebServiceException) {
                m_IPydView.ShowFailedToDownloadDataMessage();
            } else if (e instanceof NoLocationAvaliableEception) {
                m_IPydView.NewDataReady(null);
                m_IPydView.ShowNoLocationAvailableMessage();
            } else if (e instanceof InvalidUvDataException) {
                InvalidUvDataException exception = ((InvalidUvDataException) e);
                // If the invalid days include the stored day, a message naming that day is shown
                // and the clock is cleared; otherwise the filtered valid list is handled as normal
                // data.
                if (exception.containsDate(m_IUserService.getAlgorithmDay())) {
                    String text = m_Context.getString(R.string.uv_data_invalid_text);
                    String date = m_IUserService.getAlgorithmDay();
                    date = String.format(m_Context.getResources().getConfiguration().locale, text, date);

                    m_IPydView.ShowDataInvalidMessage(date);
                    m_IPydView.ClearClock();
                } else {
                    handleData(exception.FilteredUvDataLst.first);
                }
            } else
                throw Exceptions.propagate(e);
        }

        @Override
        public void onNext(ArrayList<UVDataInfo> data) {
            handleData(data);
        }
    }

    private class DbUvDataSubscriber extends DefaultSubscriber<ArrayList<UVDataInfo>> {

        @Override
        public void onCompleted() {
            hideSpinner();
        }

        @Override
        public void onError(Throwable e) {
            hideSpinner();
            if (e instanceof InvalidUvDataException) {
                // Invalid stored data only clears the clock; any other error is rethrown.
                m_IPydView.ClearClock();
            } else
                throw Exceptions.propagate(e);
        }

        @Override
        public void onNext(ArrayList<UVDataInfo> data) {
            // A null list from the database clears the clock instead of showing data.
            if (data != null)
                handleData(data);
            else
                m_IPydView.ClearClock();
        }
    }

    private void handleData(ArrayList<UVDataInfo> data)     {

        String cachedDate = m_IUserService.getAlgorithmDay();

        UVDataInfo uvDataInfo = m_UvService.getUvDataInfoForDay(data,cachedDate);

        // No data for the stored day: fall back to the first available day
        if (uvDataInfo == null && data != null && data.size()!= 0) {
            // Example: if the stored day is missing from a five-day list, the first entry's Date
            // becomes the new stored day, and the view is told to update it.
            uvDataInfo = data.get(0);
            m_IUserService.setAlgorithmDay(uvDataInfo.Date);

            m_IPydView.SetAlgorithmDay();
         }

        // If the list is null or empty and nothing matched, the view receives null.
        m_IPydView.NewDataReady(uvDataInfo);
    }
}
