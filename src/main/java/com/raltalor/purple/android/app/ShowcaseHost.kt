package com.raltalor.purple.android.app

/** An activity that gets ready before a screen shows a showcase (coach mark) over it. */
interface ShowcaseHost {
    /**
     * Called before the showcase appears, so the activity can get its views ready.
     */
    fun prepareForShowcase()
}
