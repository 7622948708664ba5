package com.raltalor.purple.android.util.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.raltalor.purple.android.app.TransitionType

/**
 * The application, for the app's static helpers; set once at start.
 */
lateinit var appContext: Application
    /**
     * Set only by initializeAppUtils; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private set

fun initializeAppUtils(application: Application) {
    appContext = application
}

/**
 * Starts the activity from [activity] with the given transition.
 */
@Suppress("DEPRECATION")
fun startActivityWithTransition(activity: Activity, intent: Intent, transitionType: TransitionType) {
    // overridePendingTransition must follow startActivity to apply to this transition.
    activity.startActivity(intent)
    when (transitionType) {
        TransitionType.FADE -> activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
