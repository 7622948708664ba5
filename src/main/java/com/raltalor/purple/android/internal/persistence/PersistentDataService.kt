/*
 * Typed getters and putters, each keyed by string. Some Boolean and String methods instead take a
 * string resource id that names the key.
 */
package com.raltalor.purple.android.internal.persistence

import androidx.annotation.StringRes

/**
 * Small key-value store for the app's persistent values.
 */
interface PersistentDataService {
    /**
     * Both the default and the result may be null.
     */
    fun getString(key: String, defaultValue: String?): String?
    fun putString(key: String, value: String?)
    fun putStringByKeyRes(@StringRes keyRes: Int, value: String?)
    fun getInt(key: String, defaultValue: Int): Int
    fun putInt(key: String, value: Int)
    fun getLong(key: String, defaultValue: Long): Long
    fun putLong(key: String, value: Long)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    /**
     * Passing an Int picks this overload, so the argument is taken as a resource id, not as a
     * value.
     */
    fun getBoolean(@StringRes keyRes: Int, defaultValue: Boolean): Boolean
    fun putBoolean(@StringRes keyRes: Int, value: Boolean)
    fun remove(key: String)
}
