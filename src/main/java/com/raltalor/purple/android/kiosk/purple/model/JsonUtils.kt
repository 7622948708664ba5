package com.raltalor.purple.android.kiosk.purple.model

import com.raltalor.purple.android.kiosk.purple.model.catalog.Property
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the kiosk's items as JSON for the web pages, the way the kiosk server sends them
 * (properties as `[{name, value}]`); a null value leaves the key out.
 */
object JsonUtils {

    @JvmStatic
    fun putString(json: JSONObject, key: String, value: String?): JSONObject = json.put(key, value)

    @JvmStatic
    fun putValue(json: JSONObject, key: String, value: Any?): JSONObject = json.put(key, value)

    /**
     * Keeps list order. Each property becomes a name/value object, and a null value drops its key.
     */
    @JvmStatic
    fun toJson(properties: List<Property>): JSONArray =
        JSONArray(properties.map { JSONObject().put("name", it.name).put("value", it.value) })
}
