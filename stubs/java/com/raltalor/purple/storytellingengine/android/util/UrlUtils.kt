// Stand-in for the storytelling engine's URL helpers (the engine is not available here): only
// what the promo screen uses, written from its calls.
package com.raltalor.purple.storytellingengine.android.util

import android.net.Uri
import com.raltalor.purple.storytellingengine.android.core.StorytellingContext
import java.net.URI

/** URL helpers of the storytelling engine. */
object UrlUtils {

    /**
     * The relative URL resolved against the root of the context's content package: a path from
     * that root (normalized, "a/../b" to "/b", when asked).
     */
    @JvmStatic
    fun resolveRelativeUrl(context: StorytellingContext, uri: Uri, normalize: Boolean): String {
        val resolved = URI("/").resolve(uri.toString())
        return (if (normalize) resolved.normalize() else resolved).toString()
    }
}
