package com.raltalor.purple.android.tracking.lifecycle

import com.raltalor.purple.android.tracking.TrackingHelper

/** Starts and stops a screen's [TrackingHelper] as the screen comes to front and leaves. */
object TrackingLifecycle {

    /**
     * JvmStatic lets Java call start and stop on the object without going through INSTANCE.
     */
    @JvmStatic
    fun start(trackingHelper: TrackingHelper) = trackingHelper.start()

    @JvmStatic
    fun stop(trackingHelper: TrackingHelper) = trackingHelper.stop()
}
