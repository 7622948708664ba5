package com.raltalor.purple.android.common.logging

import org.slf4j.Logger

/**
 * Times the steps of a piece of work: each [addSplit] marks the end of a step, [dumpToLog] writes
 * the steps' durations and the total to the logger at debug level (nothing when disabled).
 */
class TimingLogger private constructor(
    private val logger: Logger,
    private val label: String,
    private val disabled: Boolean
) {

    private val splits = mutableListOf<Pair<String, Long>>()

    init {
        // This first split is the start time that every step and the total are measured from.
        addSplit(null)
    }

    fun addSplit(splitLabel: String?) {
        if (!disabled) splits += (splitLabel ?: "") to System.currentTimeMillis()
    }

    fun dumpToLog() {
        if (disabled || !logger.isDebugEnabled) return
        logger.debug("{}: begin", label)
        for (i in 1 until splits.size) {
            // Each line gives the time since the previous split. For example, splits at 100 and
            // 250 ms print 150 ms.
            logger.debug("{}:      {} ms, {}", label, splits[i].second - splits[i - 1].second, splits[i].first)
        }
        logger.debug("{}: end, {} ms", label, splits.last().second - splits.first().second)
    }

    companion object {
        fun create(logger: Logger, label: String, disabled: Boolean) = TimingLogger(logger, label, disabled)
    }
}
