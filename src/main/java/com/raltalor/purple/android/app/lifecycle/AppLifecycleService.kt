package com.raltalor.purple.android.app.lifecycle

import io.reactivex.Observable

/**
 * Publishes the app's lifecycle events.
 */
interface AppLifecycleService {
    fun observeEvents(): Observable<AppLifecycleEvent>
}
