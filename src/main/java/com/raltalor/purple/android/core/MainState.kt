package com.raltalor.purple.android.core

/**
 * The kiosk's main state, as the kiosk context holds it.
 */
class MainState
