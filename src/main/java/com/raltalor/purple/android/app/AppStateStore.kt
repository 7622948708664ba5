package com.raltalor.purple.android.app

/**
 * Holds the app's state shared between its screens.
 */
interface AppStateStore
