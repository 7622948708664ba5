package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.app.purple.push.PurplePushListener
import com.raltalor.purple.android.app.push.PushManager
import com.raltalor.purple.android.startup.initialization.InitializationTask
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Start-up: the app's push listener starts receiving the push manager's messages, on the main
 * thread where the messages arrive.
 */
class InitializePushManager(
    private val pushManager: Provider<PushManager>,
    private val purplePushListener: PurplePushListener
) : InitializationTask {
    /**
     * Registration runs on the main dispatcher whichever dispatcher runs the task. The task ends
     * only once the listener is registered.
     */
    override suspend fun run() = withContext(Dispatchers.Main) {
        pushManager.get().registerPushListener(purplePushListener)
    }
}
