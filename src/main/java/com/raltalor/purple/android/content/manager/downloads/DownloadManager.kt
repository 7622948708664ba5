package com.raltalor.purple.android.content.manager.downloads

import com.raltalor.purple.android.content.manager.database.ContentPackage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the content packages' downloads one at a time, in the order they were queued, on its own
 * thread. A package is queued once: queuing it again while queued or running returns its task.
 */
class DownloadManager(private val executor: ExecutorService) {

    /**
     * Keyed by ContentPackage, whose equality uses id and version only.
     */
    private val tasks = ConcurrentHashMap<ContentPackage, DownloadTask>()

    /** Queues [work] for [contentPackage] unless it is queued or running already. */
    fun enqueue(contentPackage: ContentPackage, work: (DownloadTask) -> Unit): DownloadTask = synchronized(tasks) {
        // Checking and adding under one lock keeps two callers from queuing the same package
        // twice.
        tasks[contentPackage]?.let { return it }
        val task = DownloadTask(contentPackage)
        tasks[contentPackage] = task
        executor.execute {
            try {
                // A task cancelled while queued is not started, so its work never runs.
                if (task.start()) work(task)
            } finally {
                // Removes only this task, so a newer task queued for the same package stays.
                tasks.remove(contentPackage, task)
            }
        }
        task
    }

    /** The queued or running task of [contentPackage]. */
    fun getTask(contentPackage: ContentPackage): DownloadTask? = tasks[contentPackage]

    /** Takes the package's task out of the queue; false when there is none or it has started. */
    fun cancelQueued(contentPackage: ContentPackage): Boolean = synchronized(tasks) {
        val task = tasks[contentPackage] ?: return false
        // Fails once the task is running, since start moved it out of QUEUED.
        task.cancelQueued().also { if (it) tasks.remove(contentPackage, task) }
    }

    /** One queued or running download of a package. */
    class DownloadTask(val contentPackage: ContentPackage) {

        private val state = AtomicReference(State.QUEUED)

        internal fun start(): Boolean = state.compareAndSet(State.QUEUED, State.RUNNING)

        internal fun cancelQueued(): Boolean = state.compareAndSet(State.QUEUED, State.CANCELLED)

        override fun toString(): String = "DownloadTask(${contentPackage.name}, ${state.get()})"

        private enum class State { QUEUED, RUNNING, CANCELLED }
    }
}
