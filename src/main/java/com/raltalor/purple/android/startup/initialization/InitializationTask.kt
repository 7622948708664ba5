package com.raltalor.purple.android.startup.initialization

/**
 * One step of the app's start-up.
 */
interface InitializationTask {
    /**
     * Suspends until the step is done; the next task starts only after this one returns or throws.
     */
    suspend fun run()
}
