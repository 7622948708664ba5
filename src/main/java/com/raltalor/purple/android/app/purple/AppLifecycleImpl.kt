package com.raltalor.purple.android.app.purple

import com.raltalor.purple.android.app.AppLifecycle
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's [AppLifecycle].
 */
@Singleton
class AppLifecycleImpl @Inject constructor() : AppLifecycle
