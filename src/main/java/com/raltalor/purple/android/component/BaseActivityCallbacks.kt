package com.raltalor.purple.android.component

/**
 * A running content presenter, as the app sees it.
 */
interface BaseActivityCallbacks {
    /** Key-value details about the presenter for the app's debug report. */
    fun getMetadata(): Map<String, String>

    /** The presenter's type name, as the "EXTRA_CONTENT_PRESENTER" extra names it. */
    fun getPresenterName(): String = javaClass.simpleName
}
