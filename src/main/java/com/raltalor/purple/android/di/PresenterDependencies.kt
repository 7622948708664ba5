package com.raltalor.purple.android.di

/**
 * What the reader's components depend on, as the reader's component graph hands it on.
 */
interface PresenterDependencies
