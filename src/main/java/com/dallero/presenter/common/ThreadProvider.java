package com.dallero.presenter.common;

import com.dallero.domain.services.common.IThreadProvider;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Main-thread work runs on Android's main looper, background work on a new thread.
 */
public class ThreadProvider implements IThreadProvider {
    @Override
    public Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }

    @Override
    public Scheduler newThread() {
        return Schedulers.newThread();
    }
}
