// Stand-in for the storytelling engine's URI helpers (the engine is not available here), written
// from the reader's calls.
package com.raltalor.purple.storytellingengine.android.util

import android.net.Uri

/** Kinds of URIs pages link to. */
object PurpleUris {
    /** Whether the URI is a web address (http or https). */
    @JvmStatic
    fun isWebUri(uri: Uri): Boolean = uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
}
