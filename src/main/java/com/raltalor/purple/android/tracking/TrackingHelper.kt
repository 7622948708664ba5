package com.raltalor.purple.android.tracking

import android.os.SystemClock
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent
import javax.inject.Inject

/**
 * Tracks how long a kiosk screen stays in front: [TrackingLifecycle] starts it when the screen
 * comes to front and stops it when it leaves, which tracks a "ScreenTime" event with the seconds
 * in between.
 */
class TrackingHelper @Inject constructor(private val trackingService: KioskTrackingService) {

    /**
     * -1 means not started; elapsedRealtime is never negative, so a real start is never taken for
     * this.
     */
    private var startedAt = -1L

    internal fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    internal fun stop() {
        // A stop without a start, or a second stop, tracks nothing.
        if (startedAt < 0) return
        // Whole seconds, rounded down: 2,999 ms gives 2.
        val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000
        startedAt = -1L
        trackingService.trackEvent(TrackingEvent("ScreenTime").apply { putParameter("seconds", seconds.toString()) })
    }
}
