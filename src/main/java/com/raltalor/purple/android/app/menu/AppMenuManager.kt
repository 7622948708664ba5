package com.raltalor.purple.android.app.menu

/**
 * The app's side menu.
 */
interface AppMenuManager {
    /** Marks the menu item of the screen now shown, by that screen's action URL. */
    fun setCurrentActionUrl(actionUrl: String?)

    /** Marks the menu item of this URL as the selected one; no item of the URL clears the mark. */
    fun selectItem(url: String?)

    /** The screen of this URL is now open: marks its menu item. */
    fun openUrl(url: String?)
}
