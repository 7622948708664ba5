package com.raltalor.purple.android.app.purple.web

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Reads the JSON that web and reader pages hand to the app (custom data, error payloads).
 */
object ErrorMapper {
    @JvmStatic
    fun createGson(): Gson = GsonBuilder().create()
}
