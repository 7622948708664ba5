// Stand-in for the storytelling engine's animator listener (the engine is not available here):
// only what the issue preview screen uses, written from its calls.
package com.raltalor.purple.storytellingengine.android.widget.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** An animator listener that knows whether the animation it hears of was cancelled. */
open class CancelAwareAnimatorListener : AnimatorListenerAdapter() {

    /** Whether the animation was cancelled since it last started. */
    var isCancelled = false
        private set

    override fun onAnimationStart(animation: Animator) {
        isCancelled = false
    }

    override fun onAnimationCancel(animation: Animator) {
        isCancelled = true
    }
}
