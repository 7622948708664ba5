package com.raltalor.purple.android.app.purple.web.javascript

import android.webkit.JavascriptInterface
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands the web screen's metadata to the page: `_metadata.getMetadata()` answers a JSON object of
 * the string values by key.
 */
class MetadataJavaScriptInterface {

    /**
     * ConcurrentHashMap because the page calls getMetadata on a WebView thread, not on the thread
     * that puts values.
     */
    private val metadata = ConcurrentHashMap<String, String>()

    fun putMetadata(key: String, value: String?) {
        // A null value removes the key, as ConcurrentHashMap holds no nulls; the page then sees no
        // such key.
        if (value == null) metadata.remove(key) else metadata[key] = value
    }

    @JavascriptInterface
    fun getMetadata(): String = JSONObject(metadata as Map<*, *>).toString()

    companion object {
        const val NAME = "_metadata"
    }
}
