/*
 * Loads the ad for a named screen off the UI thread and hands it to the view. initAd wraps
 * AdService.getAdToDisplay in an Observable that runs on the ThreadProvider's new-thread
 * scheduler. It delivers on the main-thread scheduler to an AdDataSubscriber, which forwards the
 * ad to IAdView.showAd or logs the failure. The subscriber is kept in a field so pause can cancel
 * it; resume and destroy do nothing.
 */
package com.dallero.presenter.ad;

import android.content.Context;

import com.dallero.data.entity.program.AdData;
import com.dallero.domain.services.ad.AdService;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.presenter.common.DefaultSubscriber;
import com.dallero.presenter.common.IPresenter;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.utils.Utils;

import rx.Observable;
import rx.Subscriber;

public class AdPresenter implements IPresenter {
    private Context m_Context;
    private AdService m_AdService;
    private IAdView m_AdView;
    private IThreadProvider m_ThreadProvider;
    private AdDataSubscriber m_Subscriber;

    public AdPresenter(Context context, IAdView view) {
        m_Context = context;
        m_AdView = view;
        m_ThreadProvider = new ThreadProvider();
        m_AdService = new AdService(m_Context);
    }

    public void initAd(String screen_name) {

        // Each call makes a new subscriber and overwrites the field, so pause cancels only the
        // most recent load.
        m_Subscriber = new AdDataSubscriber();

        Observable<AdData> adObservable = Observable.create(new Observable.OnSubscribe<AdData>() {
            @Override
            public void call(Subscriber<? super AdData> subscriber) {
                try {
                        AdData adData = m_AdService.getAdToDisplay(screen_name);
                        subscriber.onNext(adData);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });

        // observeOn makes showAd run on the main thread, where Android allows views to be touched.
        adObservable.subscribeOn(m_ThreadProvider.newThread())
                .observeOn(m_ThreadProvider.mainThread())
                .subscribe(m_Subscriber);
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {
        if (m_Subscriber != null && !m_Subscriber.isUnsubscribed())
            m_Subscriber.unsubscribe();
    }

    @Override
    public void destroy() {

    }

    private class AdDataSubscriber extends DefaultSubscriber<AdData> {
        @Override
        public void onError(Throwable e) {
            Utils.log("ERROR LOAD AD " + e.getMessage());
        }

        @Override
        public void onNext(AdData adData) {
            m_AdView.showAd(adData);
        }

        @Override
        public void onCompleted() {
        }
    }
}
