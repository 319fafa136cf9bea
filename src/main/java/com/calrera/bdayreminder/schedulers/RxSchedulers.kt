package com.calrera.bdayreminder.schedulers

import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The schedulers the presenters subscribe and observe on.
 */
object RxSchedulers {
    /**
     * Getters, so every read asks Schedulers again instead of keeping one instance.
     */
    val ioScheduler: Scheduler get() = Schedulers.io()

    val computationScheduler: Scheduler get() = Schedulers.computation()

    val mainThreadScheduler: Scheduler get() = AndroidSchedulers.mainThread()
}
