package com.raltalor.purple.android.app.purple.tracking.events.bookmarks

import com.raltalor.purple.android.app.tracking.view.ViewEvent

/**
 * Tracked when the user sees the bookmarks screen.
 */
class BookmarksViewedEvent : ViewEvent("bookmarks")
