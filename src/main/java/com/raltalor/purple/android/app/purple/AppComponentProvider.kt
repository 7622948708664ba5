package com.raltalor.purple.android.app.purple

/**
 * Hands out the app's Dagger component; the application implements it.
 */
interface AppComponentProvider {
    /**
     * The base fragments cast the application context to this, so the Application class must
     * implement it.
     */
    fun getAppComponent(): AppComponent
}
