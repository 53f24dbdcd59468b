/*
 * Drives the UV index screen. Each load cancels any earlier load, starts a delayed loading
 * indicator and subscribes a private subscriber to UvService, either for fresh five-day data or
 * for data stored for the last saved location. Results funnel through handleData, which picks the
 * entry for the user's algorithm day and hands it to the view. On an error the spinner is hidden
 * first, then the error is mapped to view calls or rethrown. unsubscribe() cancels the spinner
 * timer and both data subscriptions on pause and destroy.
 */
package com.dallero.presenter.uv;

import android.content.Context;
import android.support.v4.util.Pair;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.exception.uv.UvWebServiceException;
import com.dallero.domain.exception.InvalidUvDataException;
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

public class UvIndexPresenter implements IPresenter {

    private IUvIndexView m_IUvIndexView;
    private UvDataSubscriber m_UvDataSubscriber;
    private Context m_Context;
    private final UvService m_UvService;
    private UserService m_IUserService;
    private Subscription m_SpinnerSubscription;
    private Observable<Long> m_SpinnerObservable;
    private IThreadProvider m_ThreadProvider;
    private DbUvDataSubscriber m_DbUvDataSubscriber;

    public UvIndexPresenter(Context context, IUvIndexView IUvIndexView) {
        this.m_Context = context;
        this.m_IUvIndexView = IUvIndexView;
        m_UvService = new UvService(this.m_Context);
        m_IUserService = new UserService(context);
        m_ThreadProvider = new ThreadProvider();
    }


    @Override public void resume() {
    }

    @Override public void pause() {

        // Unlike destroy, pause also hides the loading message, since the timer may already have
        // shown it.
        unsubscribe();
        m_IUvIndexView.HideDataLoadingMessage();
    }

    @Override public void destroy() {

        unsubscribe();
    }


    private void showSpinner() {

        // The timer emits once after the configured delay; if hideSpinner runs first it cancels
        // the timer, so a fast load never shows the loading message.
        m_SpinnerObservable = Observable.timer(m_Context.getResources().getInteger(R.integer.showLoadingSpinnerOnWeatherScreenDelayMs), TimeUnit.MILLISECONDS);
        m_SpinnerSubscription = m_SpinnerObservable.observeOn(m_ThreadProvider.mainThread())
                                                   .subscribeOn(m_ThreadProvider.newThread())
                                                   .subscribe(new SpinnerSubscriber());
    }

    private void hideSpinner() {

        unsubscribeSpinner();
        m_IUvIndexView.HideDataLoadingMessage();
    }

    private class SpinnerSubscriber implements Action1<Long> {

        @Override public void call(Long aLong) {

            m_IUvIndexView.ShowDataLoadingMessage();
        }
    }

    /**
     * Each check skips a subscription that was never created or has already ended.
     */
    private void unsubscribe() {

        unsubscribeSpinner();

        if (m_UvDataSubscriber != null && !m_UvDataSubscriber.isUnsubscribed())
            m_UvDataSubscriber.unsubscribe();
        if (m_DbUvDataSubscriber != null && !m_DbUvDataSubscriber.isUnsubscribed())
            m_DbUvDataSubscriber.unsubscribe();
    }

    private void unsubscribeSpinner() {

        if (m_SpinnerSubscription != null && !m_SpinnerSubscription.isUnsubscribed())
            m_SpinnerSubscription.unsubscribe();
    }

    public void loadUvData() {

        // Must run before showSpinner, which overwrites m_SpinnerSubscription without cancelling
        // the old timer itself, and before the subscriber field is replaced, so an earlier request
        // cannot still deliver to the view.
        unsubscribe();

        showSpinner();

        m_UvDataSubscriber = new UvDataSubscriber();
        m_UvService.observeUvData(m_UvDataSubscriber, UvDayType.fiveDays);
    }

    public void loadUvDataFromDatabase(){
        // The location is read before anything is cancelled and is passed unchanged to the
        // database query.
        Pair<Double, Double> location = m_IUserService.getLastSavedLocation();

        unsubscribe();

        showSpinner();

        m_DbUvDataSubscriber = new DbUvDataSubscriber();
        m_UvService.observeDbUvData(m_DbUvDataSubscriber, location, UvDayType.fiveDays);
    }

    /**
     * Shows the entry matching the stored algorithm day. When none matches and the list has items,
     * it shows the first entry instead and saves that entry's Date as the new algorithm day. A
     * null or empty list leaves whatever getUvDataInfoForDay returned, and the view receives it
     * even if it is null.
     */
    private void handleData(ArrayList<UVDataInfo> uvDataList){
        String algorithmDay = m_IUserService.getAlgorithmDay();
        UVDataInfo dayInfo = m_UvService.getUvDataInfoForDay(uvDataList, algorithmDay);
        if(dayInfo == null && uvDataList != null && uvDataList.size() != 0){
            dayInfo = uvDataList.get(0);
            m_IUserService.setAlgorithmDay(dayInfo.Date);
        }

        m_IUvIndexView.NewDataReady(dayInfo);
    }


    private class DbUvDataSubscriber extends DefaultSubscriber<ArrayList<UVDataInfo>> {

        @Override public void onCompleted() {

            hideSpinner();
        }

        /**
         * The spinner is hidden before branching, so it is gone even when the error is rethrown;
         * only InvalidUvDataException is handled, by clearing the graph.
         */
        @Override public void onError(Throwable e) {

            hideSpinner();

            if (e instanceof InvalidUvDataException) {
                m_IUvIndexView.ClearGraph();
            } else {
                throw Exceptions.propagate(e);
            }
        }

        /**
         * A null list clears the graph instead of reaching handleData.
         */
        @Override public void onNext(ArrayList<UVDataInfo> uvDataList) {
            if(uvDataList != null)
                handleData(uvDataList);
            else
                m_IUvIndexView.ClearGraph();
        }
    }

    private class UvDataSubscriber extends DefaultSubscriber<ArrayList<UVDataInfo>> {

        @Override public void onCompleted() {

            hideSpinner();
        }

        @Override public void onError(Throwable e) {

            hideSpinner();

            // A download failure gets its own message. Invalid data is split by whether it covers
            // the current algorithm day.
            if (e instanceof UvWebServiceException) {
                m_IUvIndexView.ShowFailedToDownloadDataMessage();
            } else if (e instanceof InvalidUvDataException) {
                InvalidUvDataException dataEx = (InvalidUvDataException) e;

                String currentDate = m_IUserService.getAlgorithmDay();
                // Only invalid data that covers the algorithm day produces the message, an empty
                // graph and the date under it. Otherwise the filtered list carried by the
                // exception is shown as normal data.
                if (dataEx.containsDate(currentDate)) {
                    String invalidText = m_Context.getString(R.string.uv_data_invalid_text);
                    String date = m_IUserService.getAlgorithmDay();
                    // The algorithm day is inserted into the resource text using the locale of the
                    // device configuration.
                    invalidText = String.format(m_Context.getResources().getConfiguration().locale, invalidText, date);

                    m_IUvIndexView.ShowDataInvalidMessage(invalidText);
                    m_IUvIndexView.ClearGraph();
                    m_IUvIndexView.WriteDataTooOldUnderGraph(date);
                } else {
                    handleData(dataEx.FilteredUvDataLst.first);
                }
            } else {
                // Any other error type is rethrown through Exceptions.propagate after the spinner
                // has been hidden.
                throw Exceptions.propagate(e);
            }
        }

        @Override public void onNext(ArrayList<UVDataInfo> uvDataList) {
            handleData(uvDataList);
        }
    }
}
