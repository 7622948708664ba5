package com.raltalor.purple.android.ui.utils

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue

/** The device's screen class and pixel sizes of the reader's popups and toasts. */
object ScreenUtils {

    /** Whether the screen is a tablet's (large or wider). */
    @JvmStatic
    fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    /**
     * Small, normal and undefined screen sizes all count as a phone.
     */
    @JvmStatic
    fun isPhone(context: Context): Boolean = !isTablet(context)

    /** The pixels of a length in dp on this screen. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}
