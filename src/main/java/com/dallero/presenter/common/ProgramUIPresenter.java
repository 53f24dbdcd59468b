/*
 * Loads the program on a new worker thread each time the screen resumes and hands the result to
 * the view on the main thread. resume builds a fresh subscriber and an RxJava observable that
 * calls ProgramService.getProgram once. pause unsubscribes that subscriber, so a result arriving
 * after pause is dropped. The service and thread provider are built once in the constructor and
 * shared by every resume.
 */
package com.dallero.presenter.common;

import android.content.Context;

import com.dallero.data.entity.program.ProgramData;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.program.ProgramService;

import rx.Observable;
import rx.Subscriber;

public class ProgramUIPresenter implements IPresenter {
    private ProgramService m_ProgramService;
    private IProgramUIView m_View;
    private IThreadProvider m_ThreadProvider;
    private ProgramUISubscriber m_Subscriber;

    public ProgramUIPresenter(Context context, IProgramUIView view) {
        m_View = view;
        m_ThreadProvider = new ThreadProvider();
        m_ProgramService = new ProgramService(context);
    }
    @Override
    public void resume() {
        // A new subscriber on each resume, since an unsubscribed RxJava subscriber stays
        // unsubscribed; pause only cancels the latest one.
        m_Subscriber = new ProgramUISubscriber();

        Observable
                .create(new Observable.OnSubscribe<ProgramData>() {
                    @Override
                    public void call(Subscriber<? super ProgramData> subscriber) {
                        try {
                            // A thrown service exception becomes onError instead of escaping the
                            // worker thread.
                            subscriber.onNext(m_ProgramService.getProgram());
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(m_ThreadProvider.newThread())
                .observeOn(m_ThreadProvider.mainThread())
                .subscribe(m_Subscriber);
    }

    @Override
    public void pause() {
        // Null when pause comes before the first resume.
        if (m_Subscriber != null && !m_Subscriber.isUnsubscribed())
        {
            m_Subscriber.unsubscribe();
        }
    }

    @Override
    public void destroy() {

    }

    private class ProgramUISubscriber extends DefaultSubscriber<ProgramData> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(ProgramData programData) {
            m_View.updateUI(programData);
        }
    }
}
