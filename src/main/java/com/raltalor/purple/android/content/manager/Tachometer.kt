package com.raltalor.purple.android.content.manager

/**
 * Measures a download of [total] bytes: bytes are added as they arrive, and the [listener] hears
 * the percentage done, the average speed and the seconds left each time the percentage grows.
 * Safe to feed from several threads.
 */
class Tachometer @JvmOverloads constructor(
    private val total: Long,
    private val listener: Listener? = null
) {

    /** Hears a download's progress; it may throw to abort the read that reported it. */
    interface Listener {
        fun onProgress(percentage: Int, bytesPerSecond: Long, secondsRemaining: Long)
    }

    private val startTime = System.nanoTime()
    private var done = 0L
    /**
     * Starts at -1 so the first call reports, even at 0%.
     */
    private var lastPercentage = -1

    @Synchronized
    fun addProgress(bytes: Long) {
        done += bytes
        // With a total of 200 and 50 bytes done, the percentage is 25. A zero or negative total
        // always gives 0.
        val percentage = if (total <= 0) 0 else (done * 100 / total).coerceIn(0, 100).toInt()
        if (percentage > lastPercentage) {
            lastPercentage = percentage
            val seconds = (System.nanoTime() - startTime) / 1_000_000_000.0
            // 1,000,000 bytes in 2 s gives 500,000 B/s, and with a total of 3,000,000 that leaves
            // 4 s. An unknown speed reports -1 seconds.
            val bytesPerSecond = if (seconds > 0) (done / seconds).toLong() else 0L
            val secondsRemaining = if (bytesPerSecond > 0) (total - done).coerceAtLeast(0) / bytesPerSecond else -1L
            listener?.onProgress(percentage, bytesPerSecond, secondsRemaining)
        }
    }
}
