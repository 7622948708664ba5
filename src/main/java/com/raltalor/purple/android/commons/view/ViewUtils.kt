package com.raltalor.purple.android.commons.view

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/** Helpers for views and their layout parameters. */
object ViewUtils {

    /** Sets the gravity a view is laid out with in its parent (a frame or a linear layout). */
    @JvmStatic
    fun setLayoutGravity(layoutParams: ViewGroup.LayoutParams, gravity: Int) {
        // Other layout param types have no child gravity, so they are left unchanged without
        // error.
        when (layoutParams) {
            is FrameLayout.LayoutParams -> layoutParams.gravity = gravity
            is LinearLayout.LayoutParams -> layoutParams.gravity = gravity
        }
    }
}
