package com.raltalor.purple.android.app

/**
 * The app's navigation, as the reader's component graph hands it on.
 */
interface NavigationManager
