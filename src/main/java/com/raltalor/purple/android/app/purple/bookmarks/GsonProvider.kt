/*
 * Supplies a Gson instance that writes null fields explicitly instead of omitting them.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import com.google.gson.Gson
import com.google.gson.GsonBuilder

private object GsonProvider : () -> Gson {
    override fun invoke(): Gson {
        return GsonBuilder().serializeNulls().create()
    }
}
