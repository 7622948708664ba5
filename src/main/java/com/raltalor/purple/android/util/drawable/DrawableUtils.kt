package com.raltalor.purple.android.util.drawable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Drawable helpers. */
object DrawableUtils {

    /** A copy of the drawable tinted with the colour resource. */
    @JvmStatic
    fun tint(context: Context, drawable: Drawable, @ColorRes color: Int): Drawable =
        DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, ContextCompat.getColor(context, color)) }
}
