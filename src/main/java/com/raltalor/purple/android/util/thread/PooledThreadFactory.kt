package com.raltalor.purple.android.util.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Makes the daemon threads of a pool, named after the pool and numbered ("name-1", "name-2", ...).
 */
class PooledThreadFactory(private val name: String) : ThreadFactory {

    /**
     * Numbers start at 1 and stay unique even when the pool makes threads concurrently.
     */
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
}
