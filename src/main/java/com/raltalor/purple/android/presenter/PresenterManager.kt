/*
 * Keeps a list of the live activities that implement BaseActivityCallbacks by listening to the
 * application's activity lifecycle. The list fills only after initialize has registered the
 * callbacks, and presenters hands out a copy of it.
 */
package com.raltalor.purple.android.presenter

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.raltalor.purple.android.component.BaseActivityCallbacks
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the content presenters that are running (the activities that are [BaseActivityCallbacks]),
 * for the app's debug details.
 */
@Singleton
class PresenterManager @Inject constructor() {

    /**
     * addIfAbsent keeps each activity in the list at most once, even if it is reported as created
     * twice. The copy-on-write list lets presenters be read while the callbacks change it.
     */
    private val activePresenters = CopyOnWriteArrayList<BaseActivityCallbacks>()

    /**
     * Returns a snapshot, so later creations or destructions leave a list that was already handed
     * out unchanged.
     */
    val presenters: List<BaseActivityCallbacks> get() = activePresenters.toList()

    fun initialize(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is BaseActivityCallbacks) activePresenters.addIfAbsent(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (activity is BaseActivityCallbacks) activePresenters.remove(activity)
            }

            // Only creation and destruction change the list; the other lifecycle steps leave it as
            // it is.
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
