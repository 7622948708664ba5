/*
 * Reads app settings from the persistent data service, using as the key the text that a string
 * resource id resolves to.
 */
package com.raltalor.purple.android.app.purple.settings

import android.app.Application
import com.raltalor.purple.android.app.SettingsManager
import com.raltalor.purple.android.internal.persistence.PersistentDataService

/**
 * The app's [SettingsManager], kept in its own settings store.
 */
class PurpleSettingsManager(
    private val application: Application,
    private val persistentDataService: PersistentDataService
) : SettingsManager {

    /**
     * The id is resolved on every call, so the stored key is the resource's text, not its number.
     * defaultValue is passed on unchanged.
     */
    override fun getString(keyRes: Int, defaultValue: String?): String? =
        persistentDataService.getString(application.getString(keyRes), defaultValue)
}
