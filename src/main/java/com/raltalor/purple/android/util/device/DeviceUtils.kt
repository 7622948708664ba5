package com.raltalor.purple.android.util.device

import android.os.Build

/**
 * Facts about the device the app runs on.
 */
object DeviceUtils {

    /** True on Amazon (Fire) devices, whose apps come from the Amazon store. */
    @JvmStatic
    fun isAmazonDevice(): Boolean = "Amazon".equals(Build.MANUFACTURER, ignoreCase = true)
}
