package com.dallero.presenter.common;

import rx.Subscriber;

/**
 * A subscriber that ignores every event; subclasses override the events they handle.
 */
public class DefaultSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
