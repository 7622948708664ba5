package com.raltalor.purple.android.kiosk.purple

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Knows the app's activity in front (the one resumed last), for work that needs an activity, such as
 * a dialog or an activity to start, outside of a screen.
 */
class PurpleActivityTracker(application: Application) {

    /**
     * Null while no activity is resumed, for example between one activity's pause and the next
     * one's resume.
     */
    var currentActivity: Activity? = null
        private set

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Identity check: a later activity may have resumed already, and its pause must
                // not clear that one.
                if (activity === currentActivity) currentActivity = null
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
