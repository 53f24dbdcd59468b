/*
 * Runs the app's start-up update on a worker thread when the screen resumes and reports the
 * outcome to the view on the main thread. resume shows a loading state, reads the app id, keys,
 * ids, a primary colour and a font path from resources, and passes them to
 * StartUpService.startApp. Its boolean result reaches the view through updateOk, while any
 * exception reaches updateFailed. pause unsubscribes the current subscriber so late results are
 * ignored.
 */
package com.dallero.presenter.common;

import android.content.Context;

import com.dorsalor.suncoach.R;
import com.dallero.domain.entity.AppUpdateResult;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.common.StartUpService;
import com.dallero.utils.Utils;

import rx.Observable;
import rx.Subscriber;

public class StartUpPresenter implements IPresenter {
    private StartUpService m_StartUpService;
    private IStartUpView m_StartUpView;
    private IThreadProvider m_ThreadProvider;
    private Context m_Context;
    private StartUpSubscriber m_Subscriber;

    public StartUpPresenter(Context context, IStartUpView view) {
        m_Context = context;
        m_StartUpService = new StartUpService(m_Context);
        m_StartUpView = view;
        m_ThreadProvider = new ThreadProvider();
    }

    @Override
    public void resume() {
        m_StartUpView.showDataLoading();
        m_Subscriber = new StartUpSubscriber();

        Observable
                .create(new Observable.OnSubscribe<AppUpdateResult>() {
                    @Override
                    public void call(Subscriber<? super AppUpdateResult> subscriber) {
                        try {
                            // A non-numeric app_id throws NumberFormatException, which is caught
                            // below and ends in updateFailed.
                            int appId = Integer.parseInt(m_Context.getString(R.string.app_id));
                            String serviceKey = m_Context.getString(R.string.dorsalor_user_service_key);
                            String whiteLabelUuid = m_Context.getString(R.string.white_label_uuid);
                            String programId = m_Context.getString(R.string.program_id);
                            // Drops the first three characters and prefixes '#', so a string such
                            // as "#ff2196f3" becomes "#2196f3".
                            String colorPrimary = "#" + m_Context.getString(R.color.colorDorsalor).substring(3);
                            String fontPath = m_Context.getString(R.string.font_location);

                            // Runs on the worker thread chosen by subscribeOn, so startApp may
                            // block without stalling the UI.
                            boolean updated = m_StartUpService.startApp(appId, serviceKey, whiteLabelUuid, programId, colorPrimary, fontPath);

                            subscriber.onNext(new AppUpdateResult(updated));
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
        // The null check covers pause before any resume.
        if (m_Subscriber != null && !m_Subscriber.isUnsubscribed())
        {

            m_Subscriber.unsubscribe();
        }
    }

    @Override
    public void destroy() {

    }

    private class StartUpSubscriber extends DefaultSubscriber<AppUpdateResult> {

        @Override
        public void onCompleted() {
            Utils.log("COMPLETE!");
        }

        @Override
        public void onError(Throwable e) {
            // Any exception from reading resources or from startApp lands here, on the main
            // thread.
            m_StartUpView.updateFailed();
        }

        @Override
        public void onNext(AppUpdateResult updateResult) {
            m_StartUpView.updateOk(updateResult.DidUpdate);
        }
    }
}
