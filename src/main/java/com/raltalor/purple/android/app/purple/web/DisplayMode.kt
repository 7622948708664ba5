package com.raltalor.purple.android.app.purple.web

/**
 * How a web screen is shown: in the app's own screens, or modal over them (its own activity, no
 * app menu).
 */
enum class DisplayMode {
    /**
     * In MODAL, an action URL the app took closes the web view's listeners.
     */
    MODAL,
    EMBEDDED
}
