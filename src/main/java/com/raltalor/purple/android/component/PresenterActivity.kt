package com.raltalor.purple.android.component

/**
 * An activity that hosts the reader: the app's services as the reader sees them.
 */
interface PresenterActivity {
    /**
     * This holds the services and callbacks that the hosted reader uses.
     */
    val componentGraph: AppComponentGraph
}
