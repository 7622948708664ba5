package com.raltalor.purple.android.kiosk.purple.navigation

import android.content.Intent

/**
 * A screen that [NavigationAction]s run on: it applies its arguments again and starts activities
 * for a result on their behalf.
 */
interface NavigationHost {
    fun applyArguments()

    /**
     * The result comes back to this host under the given request code.
     */
    fun startIntentForResult(intent: Intent, requestCode: Int)
}
