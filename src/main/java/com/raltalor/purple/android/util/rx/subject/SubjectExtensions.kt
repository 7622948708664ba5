package com.raltalor.purple.android.util.rx.subject

import io.reactivex.subjects.Subject

/**
 * Emits [value] to the subject's subscribers.
 */
fun <T : Any> Subject<T>.set(value: T) = onNext(value)
