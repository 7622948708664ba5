package com.raltalor.purple.android.app

import android.graphics.Typeface
import java.io.File

/**
 * The app's dynamic resources (files downloaded or shipped as a zip) and fonts, looked up by name
 * for the current locale.
 */
interface AppResourcesManager {

    fun findResourceFile(name: String): File?

    fun getResourceFile(name: String): File?

    fun exists(name: String): Boolean

    fun getTypeface(name: String): Typeface?

    fun addListener(listener: ResourcesChangeListener)

    /**
     * Told when the resources were updated (changed = new files) or could not be updated.
     */
    interface ResourcesChangeListener {
        fun onAppResourcesChanged(changed: Boolean)
        fun onAppResourcesError(e: Exception)
    }
}
