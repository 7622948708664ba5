package com.raltalor.purple.android.app.purple.config

import retrofit2.Call
import retrofit2.http.GET

/**
 * The backend's dynamic configuration: a flat JSON object of string values.
 */
interface DynamicConfigAPI {
    /**
     * The path is relative to the Retrofit base URL, and each value is read as a string.
     */
    @GET("dynamic-config")
    fun getDynamicConfig(): Call<Map<String, String>>
}
