package com.raltalor.purple.android.app

/**
 * The app's user settings.
 */
interface SettingsManager
