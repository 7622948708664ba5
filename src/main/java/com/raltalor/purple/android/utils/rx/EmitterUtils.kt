package com.raltalor.purple.android.utils.rx

import io.reactivex.FlowableEmitter

/** Helpers for Rx emitters fed by listeners. */
object EmitterUtils {

    /** Emits the value unless the subscriber is gone (a listener may still call after disposal). */
    @JvmStatic
    fun <T : Any> safeOnNext(emitter: FlowableEmitter<T>, value: T) {
        // A value that arrives after cancellation is dropped here.
        if (!emitter.isCancelled) {
            emitter.onNext(value)
        }
    }
}
