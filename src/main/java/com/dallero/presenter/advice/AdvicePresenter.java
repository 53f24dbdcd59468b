/*
 * Feeds advice entries from ProgramService to an IAdviceView. search queries synchronously on the
 * caller's thread and pushes the matches straight to updateList. resume loads the whole advice
 * section through an Observable that runs getAdviceSection on a new thread and delivers on the
 * main thread to an AdviceSubscriber, which also calls updateList or logs the error. pause
 * unsubscribes the latest subscriber so a pending section load no longer reaches the view.
 */
package com.dallero.presenter.advice;

import android.content.Context;

import com.dallero.domain.entity.AdviceInfo;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.program.ProgramService;
import com.dallero.presenter.common.DefaultSubscriber;
import com.dallero.presenter.common.IPresenter;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.utils.Utils;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

public class AdvicePresenter implements IPresenter {

    private ProgramService m_ProgramService;
    private IAdviceView m_AdviceView;

    private AdviceSubscriber m_Subscriber;
    private IThreadProvider m_ThreadProvider;

    public AdvicePresenter(Context context, IAdviceView adviceView) {
        m_ProgramService = new ProgramService(context);
        m_AdviceView = adviceView;
        m_ThreadProvider = new ThreadProvider();
    }

    /**
     * No scheduler is involved here, so the search blocks the caller until ProgramService returns.
     */
    public void search(String searchString) {
        ArrayList<AdviceInfo> searchResults = m_ProgramService.search(searchString);
        m_AdviceView.updateList(searchResults);
    }

    @Override
    public void resume(){

        // A fresh subscriber per resume is needed because the one cancelled in the previous pause
        // stays unsubscribed and would receive nothing.
        m_Subscriber = new AdviceSubscriber();

        Observable<ArrayList<AdviceInfo>> sunscreenStreamObservable = Observable.create(new Observable.OnSubscribe<ArrayList<AdviceInfo>>() {
            @Override
            public void call(Subscriber<? super ArrayList<AdviceInfo>> subscriber) {
                try {
                    ArrayList<AdviceInfo> advices = m_ProgramService.getAdviceSection();
                    subscriber.onNext(advices);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
        // The reassignment keeps the scheduled Observable; subscribing to the unassigned original
        // would run the load on the caller's thread.
        sunscreenStreamObservable = sunscreenStreamObservable.subscribeOn(m_ThreadProvider.newThread()).observeOn(m_ThreadProvider.mainThread());
        sunscreenStreamObservable.subscribe(m_Subscriber);
    }

    @Override
    public void pause() {
        if (m_Subscriber != null && !m_Subscriber.isUnsubscribed())
            m_Subscriber.unsubscribe();
    }

    @Override
    public void destroy() {

    }


    private class AdviceSubscriber extends DefaultSubscriber<ArrayList<AdviceInfo>> {

        @Override
        public void onError(Throwable e) {
            Utils.log("ERROR LOAD LIST " + e.getMessage());
        }

        @Override
        public void onNext(ArrayList<AdviceInfo> advices) {
            m_AdviceView.updateList(advices);
        }

        @Override
        public void onCompleted() {
        }
    }

}
