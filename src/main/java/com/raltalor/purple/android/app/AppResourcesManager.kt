package com.raltalor.purple.android.app

import android.graphics.Typeface
import io.reactivex.Observable
import java.io.File

/**
 * The app's dynamic resources: files unpacked from the resources zip, looked up by name with a
 * locale fallback, and the fonts shipped in the assets.
 */
interface AppResourcesManager {

    /** The font of this name from the assets, or null when there is none. */
    fun getTypeface(name: String): Typeface?

    /** The resource file for the current locales, or null when none matches. */
    fun findResourceFile(resourceName: String?): File?

    /** Emits the resource file for the current locales, or completes empty. */
    fun getResourceFile(resourceName: String): Observable<File>

    fun exists(resourceName: String): Boolean

    /**
     * The listener is told when each later update ends or fails.
     */
    fun addListener(listener: ResourcesChangeListener)

    /**
     * Told when an update of the resources has finished or failed.
     */
    interface ResourcesChangeListener {

        /** [changed] is false when the resources were found up to date and nothing was unpacked. */
        fun onAppResourcesChanged(changed: Boolean)

        // A failed update is reported here and not through onAppResourcesChanged.
        fun onAppResourcesError(e: Exception)
    }
}
