package com.raltalor.purple.android.app

import com.raltalor.purple.android.component.BaseActivityCallbacks

/**
 * A screen that gives its children the presenter it runs in, its Dagger component and how it
 * wants the action bar.
 */
interface PurpleFragmentCallback {
    fun getAppComponent(): BaseActivityCallbacks
    fun getFragmentComponent(): Any
    /**
     * Null when the screen leaves the action bar as it is.
     */
    fun getActionBarConfiguration(): ActionBarConfiguration?
}
