package com.raltalor.purple.android.app.menu

/**
 * The app's side menu.
 */
interface AppMenuManager {
    /** Marks the menu item of the screen now shown, by that screen's action URL. */
    fun setCurrentActionUrl(actionUrl: String?)
}
