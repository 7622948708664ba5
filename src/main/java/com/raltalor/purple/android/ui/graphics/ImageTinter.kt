/*
 * Tints a drawable with a colour resource; a null drawable gives null.
 */
package com.raltalor.purple.android.ui.graphics

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Tints drawables with a colour resource. */
object ImageTinter {
    /**
     * mutate() keeps the tint off other drawables that share its state; callers must use the
     * returned wrapper.
     */
    @JvmStatic
    fun tint(context: Context, drawable: Drawable?, colorRes: Int): Drawable? =
        drawable?.let { DrawableCompat.wrap(it.mutate()).also { wrapped -> DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes)) } }
}
