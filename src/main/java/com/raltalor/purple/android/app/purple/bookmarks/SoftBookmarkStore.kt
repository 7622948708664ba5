package com.raltalor.purple.android.app.purple.bookmarks

import android.content.SharedPreferences
import com.raltalor.purple.android.app.BookmarkStore

/**
 * [BookmarkStore] in the "softbookmarks" preferences.
 */
class SoftBookmarkStore(private val preferences: SharedPreferences) : BookmarkStore
