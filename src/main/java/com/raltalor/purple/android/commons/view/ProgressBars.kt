package com.raltalor.purple.android.commons.view

import android.content.res.ColorStateList
import android.util.TypedValue
import android.widget.ProgressBar

/** Tints the bar's indeterminate drawable with the colour the theme gives the attribute. */
fun ProgressBar.setIndeterminateColorAttr(attr: Int) {
    val value = TypedValue()
    // If the theme lacks the attribute, the bar keeps its current tint. References are resolved to
    // the final value.
    if (context.theme.resolveAttribute(attr, value, true)) {
        indeterminateTintList = ColorStateList.valueOf(value.data)
    }
}
