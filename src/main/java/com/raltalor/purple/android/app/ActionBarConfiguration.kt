package com.raltalor.purple.android.app

/**
 * How a screen wants the host's action bar set up; a screen without one leaves the bar as it is.
 */
interface ActionBarConfiguration
