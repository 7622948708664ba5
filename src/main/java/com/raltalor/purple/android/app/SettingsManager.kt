package com.raltalor.purple.android.app

import androidx.annotation.StringRes

/**
 * The app's user settings.
 */
interface SettingsManager {

    /** The setting whose key is the string resource [keyRes], or [defaultValue] when it is not set. */
    fun getString(@StringRes keyRes: Int, defaultValue: String?): String?
}
