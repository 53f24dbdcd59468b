// Stand-in for Google Play services tasks: a task that is complete with its result; listeners
// are told on the main thread, as Play services tells them.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult m_Result;

    public Task(TResult result) {
        m_Result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return m_Result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
