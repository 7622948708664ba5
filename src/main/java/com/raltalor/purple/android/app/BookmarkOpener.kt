package com.raltalor.purple.android.app

/**
 * An activity that shows the app's screens with its own title bar; screens hand it their title.
 */
interface BookmarkOpener {
    fun updateTitle(title: String)
}
