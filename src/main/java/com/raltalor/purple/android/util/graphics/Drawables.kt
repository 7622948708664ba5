package com.raltalor.purple.android.util.graphics

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import com.raltalor.purple.android.utils.graphics.TintUtils

/** The drawable tinted with the colour resource (its own shape, the colour's hue). */
fun Context.tintDrawable(drawable: Drawable, @ColorRes colorRes: Int): Drawable =
    TintUtils.tintDrawable(this, drawable, colorRes, PorterDuff.Mode.SRC_IN)
