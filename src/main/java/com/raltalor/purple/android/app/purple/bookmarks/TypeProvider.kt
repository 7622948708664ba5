/*
 * Supplies the reflected generic type List<Bookmark>, captured by an anonymous TypeToken, for Gson
 * deserialization.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import com.google.gson.reflect.TypeToken
import com.raltalor.purple.android.app.bookmarks.Bookmark
import java.lang.reflect.Type

private object TypeProvider : () -> Type {
    override fun invoke(): Type {
        return object : TypeToken<List<Bookmark>>() {}.type
    }
}
