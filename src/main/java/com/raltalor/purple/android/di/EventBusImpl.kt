/*
 * Each register, unregister and post goes through onMain, so the Otto bus is only touched on the
 * main thread. Calls from other threads are queued on the main looper and run later, in the order
 * they were posted.
 */
package com.raltalor.purple.android.di

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.raltalor.purple.android.app.AppLifecycle
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.consent.ConsentManagementPlatform
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer
import javax.inject.Provider

/**
 * [EventBus] over an Otto bus; events are delivered on the main thread, whichever thread posts
 * them.
 */
class EventBusImpl(
    private val application: Application,
    private val consentManagementPlatform: Provider<ConsentManagementPlatform>,
    private val appLifecycle: Provider<AppLifecycle>,
    private val configurationManager: Provider<ConfigurationManager>,
    private val appLifecycleService: Provider<AppLifecycleService>
) : EventBus {

    /**
     * ThreadEnforcer.MAIN makes Otto throw when the bus is used off the main thread, which is why
     * every call is routed through onMain.
     */
    private val bus = Bus(ThreadEnforcer.MAIN)

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun register(subscriber: Any) = onMain { bus.register(subscriber) }

    override fun unregister(subscriber: Any) = onMain { bus.unregister(subscriber) }

    override fun post(event: Any) = onMain { bus.post(event) }

    private fun onMain(action: () -> Unit) {
        // On the main thread the action runs at once. From any other thread it is queued, so the
        // call returns before the bus sees it.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
