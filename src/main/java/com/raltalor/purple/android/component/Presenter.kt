package com.raltalor.purple.android.component

/**
 * The content presenter (reader) of the app.
 */
interface Presenter
