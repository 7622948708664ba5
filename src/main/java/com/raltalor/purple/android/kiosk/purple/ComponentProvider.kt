package com.raltalor.purple.android.kiosk.purple

/** Hands the kiosk's screens their [FragmentComponent]: the kiosk activity, or a parent screen. */
interface ComponentProvider {
    fun provideFragmentComponent(): FragmentComponent
}
