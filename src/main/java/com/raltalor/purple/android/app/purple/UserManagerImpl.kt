package com.raltalor.purple.android.app.purple

import com.raltalor.purple.android.app.UserManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's [UserManager].
 */
@Singleton
class UserManagerImpl @Inject constructor() : UserManager
