package com.raltalor.purple.android.kiosk.purple.navigation

import android.os.Parcelable

/**
 * A step a screen takes once it is shown (handed to it in its arguments), such as showing an issue.
 */
interface NavigationAction : Parcelable {
    /**
     * Runs against the screen it was handed to. That screen may apply its arguments again or start
     * an activity for a result on the action's behalf.
     */
    fun perform(host: NavigationHost)
}
