package com.raltalor.purple.android.app

import com.raltalor.purple.android.internal.persistence.PersistentDataService
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The id of this installation: made once and kept in the app's persistent data.
 */
@Singleton
class DeviceIdManager @Inject constructor(private val persistentDataService: PersistentDataService) {

    /**
     * Synchronized so two first calls cannot each create and store a different id.
     */
    @Synchronized
    fun getDeviceId(): String =
        persistentDataService.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { persistentDataService.putString(KEY_DEVICE_ID, it) }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
