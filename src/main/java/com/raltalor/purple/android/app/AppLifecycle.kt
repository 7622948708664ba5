package com.raltalor.purple.android.app

/**
 * The app's lifecycle as the backend clients see it.
 */
interface AppLifecycle
