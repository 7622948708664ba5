/*
 * Keeps a map from key to string value of the backend's dynamic configuration. On construction it
 * loads the last JSON saved in PersistentDataService. update() fetches a new map synchronously
 * through Retrofit, swaps it in and saves it as JSON. getString reads whichever map is current.
 */
package com.raltalor.purple.android.app.purple.config

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltalor.purple.android.app.config.DynamicConfigManager
import com.raltalor.purple.android.internal.persistence.PersistentDataService
import javax.inject.Inject
import javax.inject.Singleton
import mu.KLogging
import retrofit2.Retrofit

/**
 * [DynamicConfigManager] over the backend's dynamic configuration; the last values fetched are
 * kept, so they hold when the app starts offline.
 */
@Singleton
class PurpleDynamicConfigManager @Inject constructor(
    private val retrofit: Retrofit,
    private val persistentDataService: PersistentDataService
) : DynamicConfigManager {

    /**
     * Declared before values because load() uses it during construction; declared below values, it
     * would still be null when load() runs.
     */
    private val gson = Gson()

    /**
     * The whole map is replaced in one assignment and the field is volatile, so readers see either
     * the old map or the new one.
     */
    @Volatile
    private var values: Map<String, String> = load()

    override fun getString(key: String): String? = values[key]

    /** Fetches the configuration from the backend; on failure the kept values stay. */
    fun update() {
        try {
            // execute() blocks until the response arrives, so this runs on the calling thread.
            val response = retrofit.create(DynamicConfigAPI::class.java).getDynamicConfig().execute()
            val body = response.body()
            // A non-success code or a null body keeps the old values and saves nothing.
            if (response.isSuccessful && body != null) {
                values = body
                persistentDataService.putString(KEY_DYNAMIC_CONFIG, gson.toJson(body))
            } else {
                logger.warn("Dynamic config request failed with code {}", response.code())
            }
        } catch (e: Exception) {
            logger.warn("Dynamic config request failed: {}", e.toString())
        }
    }

    /**
     * With nothing saved, getString returns null for every key until an update succeeds.
     */
    private fun load(): Map<String, String> =
        persistentDataService.getString(KEY_DYNAMIC_CONFIG, null)
            ?.let { gson.fromJson<Map<String, String>>(it, object : TypeToken<Map<String, String>>() {}.type) }
            ?: emptyMap()

    private companion object : KLogging() {
        const val KEY_DYNAMIC_CONFIG = "dynamic_config"
    }
}
