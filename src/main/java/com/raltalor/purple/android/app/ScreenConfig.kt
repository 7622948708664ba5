package com.raltalor.purple.android.app

/**
 * How a screen wants the host activity's bars shown: title bar, back button, title, branding,
 * toolbar and status bar.
 */
data class ScreenConfig(
    val showTitleBar: Boolean,
    val isTablet: Boolean,
    val showBackButton: Boolean,
    val title: String?,
    val showBranding: Boolean,
    val showToolbar: Boolean,
    val showStatusBar: Boolean,
    val isRootScreen: Boolean
)
