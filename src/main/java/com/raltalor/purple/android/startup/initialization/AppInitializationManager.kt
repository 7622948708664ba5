package com.raltalor.purple.android.startup.initialization

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KLogging

/**
 * Runs the app's start-up: the registered groups in order, and each group's tasks in order. A task
 * that fails is logged and the start goes on with the next one.
 */
@Singleton
class AppInitializationManager @Inject constructor() {

    /**
     * Groups run in the order they were registered, so they must be registered before runTasks.
     */
    private val taskGroups = mutableListOf<TaskGroup>()

    /**
     * Completed after every task has either returned or failed, so awaitTasks also returns when
     * tasks fail.
     */
    private val finished = CompletableDeferred<Unit>()

    fun registerTaskGroups(groups: List<TaskGroup>) {
        taskGroups.addAll(groups)
    }

    /** The tasks block on network and disk, so they run on the I/O threads. */
    suspend fun runTasks() = withContext(Dispatchers.IO) {
        for (group in taskGroups) {
            logger.info("Running start-up group {}", group.name)
            for (task in group.tasks) {
                // Catching each task's exception keeps one failure from stopping the tasks after
                // it.
                try {
                    task.run()
                    logger.info("Start-up task {} done", task.javaClass.simpleName)
                } catch (e: Exception) {
                    logger.warn("Start-up task {} failed", task.javaClass.simpleName, e)
                }
            }
        }
        logger.info("Start-up finished")
        // Completing an already completed deferred has no effect, so a second run does not wake
        // awaitTasks again.
        finished.complete(Unit)
    }

    /** Returns once [runTasks] has run every task. */
    suspend fun awaitTasks() = finished.await()

    companion object : KLogging()
}
