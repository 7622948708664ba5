/*
 * Room type converters that store a bookmark's custom data map as Gson JSON text and read it back.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a bookmark's custom data map as JSON text.
 */
class MapConverter {

    private val gson = Gson()

    @TypeConverter
    fun serialize(map: Map<String, String>): String = gson.toJson(map)

    /**
     * The TypeToken carries the generic type, so Gson builds a map of strings rather than raw
     * objects.
     */
    @TypeConverter
    fun deserialize(json: String): Map<String, String> =
        gson.fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
}
