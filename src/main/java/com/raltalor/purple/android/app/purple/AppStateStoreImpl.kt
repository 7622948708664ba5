package com.raltalor.purple.android.app.purple

import com.raltalor.purple.android.app.AppStateStore

/**
 * The app's [AppStateStore].
 */
class AppStateStoreImpl : AppStateStore
