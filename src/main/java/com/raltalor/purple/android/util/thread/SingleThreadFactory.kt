package com.raltalor.purple.android.util.thread

import java.util.concurrent.ThreadFactory

/** Makes the one (daemon) thread of a single-thread executor, under the given name. */
class SingleThreadFactory(private val name: String) : ThreadFactory {

    /**
     * Daemon, so this thread alone does not keep the JVM from exiting.
     */
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, name).apply { isDaemon = true }
}
