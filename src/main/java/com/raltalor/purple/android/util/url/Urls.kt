package com.raltalor.purple.android.util.url

import android.net.Uri

/** Appends each parameter to the URL's query, in the map's order. */
fun Uri.Builder.appendQueryParameters(parameters: Map<String, String>): Uri.Builder = apply {
    parameters.forEach { (name, value) -> appendQueryParameter(name, value) }
}
