/*
 * Receives the push manager's callbacks. Each received message goes to the notification store, and
 * a changed token is only written to the debug log.
 */
package com.raltalor.purple.android.app.purple.push

import com.raltalor.purple.android.app.push.PushManager
import com.raltalor.purple.android.app.push.PushMessage
import javax.inject.Inject
import mu.KLogging

/**
 * The app's own push listener: shows each received message as a notification.
 */
class PurplePushListener @Inject constructor(
    private val notificationStore: NotificationStore
) : PushManager.PushListener {

    override fun onPushReceived(message: PushMessage) {
        notificationStore.add(message)
    }

    override fun onPushTokenChanged(token: String) {
        logger.debug("onPushTokenChanged[token={}]", token)
    }

    /**
     * Supplies the logger that onPushTokenChanged writes to.
     */
    companion object : KLogging()
}
