package com.raltalor.purple.android.plugin

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The reader's plugins (extras drawn with the reader's content) learn through it whether the
 * reader's content is in front.
 */
class PluginManager {

    /**
     * Starts false, so plugins stay hidden until the content is first shown. New subscribers get
     * the current value at once.
     */
    private val visibilitySubject = BehaviorSubject.createDefault(false)

    /** Whether the plugins show, told again on each change. */
    val visibility: Observable<Boolean> = visibilitySubject.distinctUntilChanged()

    /**
     * Internal so that code outside the module cannot change visibility. Repeating the current
     * value emits nothing.
     */
    internal fun setVisible(visible: Boolean) = visibilitySubject.onNext(visible)
}
