/*
 * Loads one page by id on a new thread and delivers it to the view on the main thread. Each
 * showPage call builds a fresh subscriber and stores it. Because only the latest one is stored,
 * pause can unsubscribe the newest request and stop its result from reaching the view.
 */
package com.dallero.presenter.page;

import android.content.Context;

import com.dallero.data.entity.program.PageData;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.program.ProgramService;
import com.dallero.presenter.common.DefaultSubscriber;
import com.dallero.presenter.common.IPresenter;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.utils.Utils;

import rx.Observable;
import rx.Subscriber;

public class PagePresenter implements IPresenter {

    /**
     * Subscriber of the latest request; each showPage call replaces it, and pause reads it.
     */
    private PageSubscriber m_Subscriber;
    private IThreadProvider m_ThreadProvider;

    private ProgramService m_ProgramService;
    private IPageView m_PageView;


    public PagePresenter (Context context, IPageView view){
        m_ProgramService = new ProgramService(context);
        m_PageView = view;
        m_ThreadProvider = new ThreadProvider();
    }

    public void showPage(final String page_id) {

        m_Subscriber = new PageSubscriber();

        Observable observable = Observable.create(new Observable.OnSubscribe<PageData>() {
                @Override
                public void call(Subscriber<? super PageData> subscriber) {

                // Runs on the thread from newThread(), because subscribeOn applies to this
                // OnSubscribe body.
                PageData page = m_ProgramService.getPage(page_id);

                subscriber.onNext(page);

                }
            }).subscribeOn(m_ThreadProvider.newThread())
            .observeOn(m_ThreadProvider.mainThread());

        // Subscribing starts the load; onNext then runs on the main thread, where the view is
        // updated.
        observable.subscribe(m_Subscriber);
    }


    @Override
    public void pause() {

        // This is null before the first showPage; the isUnsubscribed check skips a request that
        // was already cancelled.
        if(m_Subscriber!=null && !m_Subscriber.isUnsubscribed()) {
            m_Subscriber.unsubscribe();
        }

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {

    }

    private class PageSubscriber extends DefaultSubscriber<PageData> {

        @Override
        public void onCompleted() {
            Utils.log("COMPLETE!");

        }

        @Override
        public void onError(Throwable e) {
        Utils.log("ERROR LOAD PAGE " + e.getMessage());
        }

        @Override
        public void onNext(PageData page) {
        m_PageView.showPage(page);
        }
    }
}
