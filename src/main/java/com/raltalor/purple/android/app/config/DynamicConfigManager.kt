package com.raltalor.purple.android.app.config

/**
 * Configuration values the backend can change at run time.
 */
interface DynamicConfigManager {
    /**
     * Null for a key that has no value.
     */
    fun getString(key: String): String?
}
