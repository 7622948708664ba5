package com.raltalor.purple.android.app

/**
 * The app's user, as the modules see it.
 */
interface UserManager
