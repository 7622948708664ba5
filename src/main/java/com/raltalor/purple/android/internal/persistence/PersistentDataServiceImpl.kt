/*
 * Each call maps directly onto one SharedPreferences instance. Every put and remove opens its own
 * editor and applies it, so two puts are two separate edits. The resource-id overloads turn the id
 * into its key text and delegate to the string-key methods.
 */
package com.raltalor.purple.android.internal.persistence

import android.content.SharedPreferences
import android.content.res.Resources

/**
 * [PersistentDataService] over one SharedPreferences file; keys given as string resources are
 * resolved through [resources].
 */
class PersistentDataServiceImpl(
    private val resources: Resources,
    private val preferences: SharedPreferences
) : PersistentDataService {

    override fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    /**
     * A null value removes the key, as SharedPreferences defines it. apply() updates memory at
     * once and writes to disk in the background, so a get right after a put already sees the new
     * value.
     */
    override fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    override fun putStringByKeyRes(keyRes: Int, value: String?) = putString(resources.getString(keyRes), value)

    override fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    override fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    override fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    override fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    /**
     * resources.getString throws Resources.NotFoundException for an id that does not exist, before
     * the preferences are read.
     */
    override fun getBoolean(keyRes: Int, defaultValue: Boolean): Boolean = getBoolean(resources.getString(keyRes), defaultValue)

    override fun putBoolean(keyRes: Int, value: Boolean) = putBoolean(resources.getString(keyRes), value)

    override fun remove(key: String) = preferences.edit().remove(key).apply()
}
