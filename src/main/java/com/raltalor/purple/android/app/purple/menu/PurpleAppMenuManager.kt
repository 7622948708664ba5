package com.raltalor.purple.android.app.purple.menu

import com.raltalor.purple.android.app.menu.AppMenuManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's side menu: it knows the action URL of the screen now shown.
 */
@Singleton
class PurpleAppMenuManager @Inject constructor() : AppMenuManager {

    @Volatile
    var currentActionUrl: String? = null
        private set

    override fun setCurrentActionUrl(actionUrl: String?) {
        currentActionUrl = actionUrl
    }
}
