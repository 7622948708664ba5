package com.raltalor.purple.android.app

/**
 * The kiosk as the app's modules see it.
 */
interface KioskManager
