package com.raltalor.purple.android.ui.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Shows progress for a task only when it takes longer than [delay] ms, and then for at least
 * [minShowTime] ms: the [listener] starts and finishes the progress display on the main thread.
 */
class ProgressTask(
    private val delay: Long,
    private val minShowTime: Long,
    private val listener: Listener,
) {

    /** Shows and hides the task's progress. */
    interface Listener {
        fun onStart()

        fun onFinish()
    }

    private val handler = Handler(Looper.getMainLooper())

    private var shownAt = -1L

    private val start = Runnable {
        shownAt = SystemClock.uptimeMillis()
        listener.onStart()
    }

    private val finish = Runnable {
        shownAt = -1L
        listener.onFinish()
    }

    /** Starts the task's progress (shown after the delay) or ends it. */
    fun setInProgress(inProgress: Boolean) {
        // Both pending runnables are removed first, so only the state from the latest call takes
        // effect.
        handler.removeCallbacks(start)
        handler.removeCallbacks(finish)
        if (inProgress) {
            // When progress is already shown, nothing is posted and the display carries on.
            if (shownAt < 0) handler.postDelayed(start, delay)
        } else if (shownAt >= 0) {
            // The remaining show time: shown at 1,000 ms with minShowTime 500, at 1,200 ms finish
            // comes after 300 ms; it is 0 once the minimum has passed.
            handler.postDelayed(finish, maxOf(0L, shownAt + minShowTime - SystemClock.uptimeMillis()))
        }
    }
}
