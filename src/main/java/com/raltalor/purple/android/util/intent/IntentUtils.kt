package com.raltalor.purple.android.util.intent

import android.app.Activity
import android.content.Intent

/**
 * Starting activities from the app's screens.
 */
object IntentUtils {

    /** Starts the activity the [intent] names, from [activity]. */
    @JvmStatic
    fun startActivity(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
    }
}
