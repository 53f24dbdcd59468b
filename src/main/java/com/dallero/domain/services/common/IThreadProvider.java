/*
 * Supplies RxJava schedulers for main-thread and new-thread work.
 */
package com.dallero.domain.services.common;

import rx.Scheduler;

public interface IThreadProvider {
    Scheduler mainThread();
    Scheduler newThread();
}
