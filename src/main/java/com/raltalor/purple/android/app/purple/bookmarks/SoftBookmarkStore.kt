/*
 * Keeps a reading state for each content id as a Base64 string in SharedPreferences and decodes it
 * on load.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import android.content.SharedPreferences
import android.util.Base64
import com.raltalor.purple.android.app.BookmarkStore
import io.reactivex.Maybe

/**
 * [BookmarkStore] in the "softbookmarks" preferences.
 */
class SoftBookmarkStore(private val preferences: SharedPreferences) : BookmarkStore {

    override fun saveBookmark(contentId: String, state: ByteArray) {
        preferences.edit().putString(contentId, Base64.encodeToString(state, Base64.NO_WRAP)).apply()
    }

    /**
     * Completes empty when nothing is stored for the id, because the callable then returns null;
     * the read happens only on subscription.
     */
    override fun loadBookmark(contentId: String): Maybe<ByteArray> = Maybe.fromCallable {
        preferences.getString(contentId, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
    }
}
