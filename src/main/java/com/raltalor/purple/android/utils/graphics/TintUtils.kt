package com.raltalor.purple.android.utils.graphics

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Tints drawables with colour resources and sets the alpha of colours.
 */
object TintUtils {

    /** Tints the icon in place with the colour; a missing icon is left alone. */
    @JvmStatic
    fun tintIcon(context: Context, icon: Drawable?, @ColorRes colorRes: Int) {
        // mutate() so the tint does not reach other drawables loaded from the same resource, which
        // share their state.
        icon?.let { DrawableCompat.setTint(it.mutate(), ContextCompat.getColor(context, colorRes)) }
    }

    /** The colour with its alpha set to the given fraction (0 to 1). */
    @JvmStatic
    fun applyAlpha(color: Int, alpha: Float): Int = ColorUtils.setAlphaComponent(color, (alpha * 255).toInt())

    /** A copy of the drawable tinted with the colour in the given mode. */
    @JvmStatic
    fun tintDrawable(context: Context, drawable: Drawable, @ColorRes colorRes: Int, mode: PorterDuff.Mode): Drawable {
        // The tint and mode are set on the wrapped drawable, so callers must use the returned one.
        val wrapped = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes))
        DrawableCompat.setTintMode(wrapped, mode)
        return wrapped
    }
}
