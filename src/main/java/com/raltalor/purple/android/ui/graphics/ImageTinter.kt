package com.raltalor.purple.android.ui.graphics

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Tints drawables with a colour resource. */
object ImageTinter {
    @JvmStatic
    fun tint(context: Context, drawable: Drawable, colorRes: Int): Drawable =
        DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, ContextCompat.getColor(context, colorRes)) }
}
