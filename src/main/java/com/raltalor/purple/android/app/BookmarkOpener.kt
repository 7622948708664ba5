package com.raltalor.purple.android.app

import android.view.View
import com.raltalor.purple.android.app.bookmarks.Bookmark

/**
 * The activity that hosts the app's screens and opens what they lead to; the bookmarks screen
 * hands it the bookmark the user chose, a web screen the title of its page; the kiosk's screens
 * show its header (the action bar) again.
 */
interface BookmarkOpener {
    /**
     * Called with the bookmark the user chose on the bookmarks screen.
     */
    fun openBookmark(bookmark: Bookmark)

    /**
     * A web screen passes the title of its page through this.
     */
    fun updateTitle(title: String)

    /** The channel screen shows this publication. */
    fun onPublicationSelected(name: String)

    /**
     * The action bar view that the kiosk's screens show again.
     */
    fun getHeaderView(): View

    /** Opens the web page in the app, with the web screen's bars and controls as asked. */
    fun openUrl(
        url: String,
        allowOpenExternal: Boolean = false,
        showTitleBar: Boolean = true,
        showAppLogo: Boolean = false,
        showStatusBar: Boolean = true,
        showControls: Boolean = true
    )
}
