package com.raltalor.purple.android.commons.view

import com.raltalor.purple.android.app.purple.ActivityComponent

/**
 * A screen that takes its dependencies from the [ActivityComponent]; its base class calls
 * [injectDependencies] when it is attached.
 */
interface Injectable {
    /**
     * Dependencies set here are not available before this call, so code that runs earlier must not
     * use them.
     */
    fun injectDependencies(component: ActivityComponent)
}
