package com.raltalor.purple.android.app.purple

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's link to the Purple Manager backend.
 */
@Singleton
class PurpleManager @Inject constructor()
