package com.raltalor.purple.android.startup.initialization

/**
 * A named list of start-up tasks that run one after the other, in the order they were added.
 */
class TaskGroup(val name: String) {
    /**
     * Internal, so tasks are added through addTask; the list's order is the run order.
     */
    internal val tasks = mutableListOf<InitializationTask>()
}

/** Builds a task group; [block] adds its tasks with [addTask]. */
fun taskGroup(name: String, block: TaskGroup.() -> Unit): TaskGroup = TaskGroup(name).apply(block)

/**
 * Appends to the group; a task added twice runs twice.
 */
fun addTask(group: TaskGroup, task: InitializationTask) {
    group.tasks.add(task)
}
