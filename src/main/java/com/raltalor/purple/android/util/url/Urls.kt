package com.raltalor.purple.android.util.url

import android.net.Uri
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Appends each parameter to the URL's query, in the map's order. */
fun Uri.Builder.appendQueryParameters(parameters: Map<String, String>): Uri.Builder = apply {
    // Each call appends, so a name already in the query is added again, not replaced.
    parameters.forEach { (name, value) -> appendQueryParameter(name, value) }
}

/** Whether [url] is a usable web address: an absolute http or https URL. */
fun isValidUrl(url: String?): Boolean = !url.isNullOrBlank() && url.toHttpUrlOrNull() != null
