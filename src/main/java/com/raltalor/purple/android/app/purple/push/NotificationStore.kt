/*
 * Creates its notification channel on construction, then posts each added message under a new id.
 */
package com.raltalor.purple.android.app.purple.push

import android.app.Application
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.push.PushMessage
import java.util.concurrent.atomic.AtomicInteger

/**
 * Puts received push messages into the status bar, each as a notification of its own, with the
 * message's "title" and "message" values.
 */
class NotificationStore(private val application: Application) {

    private val notificationManager = NotificationManagerCompat.from(application)

    /**
     * Counts posted notifications; incrementAndGet gives 1, then 2, then 3, so no post replaces an
     * earlier one.
     */
    private val lastId = AtomicInteger()

    init {
        // The channel is named after the app; on platforms without channels the compat call does
        // nothing.
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(application.getString(StringResources.app_name))
                .build()
        )
    }

    fun add(message: PushMessage) {
        // A missing title or message key leaves that text empty; auto-cancel dismisses the
        // notification when it is tapped.
        val notification = NotificationCompat.Builder(application, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(message.data[KEY_TITLE])
            .setContentText(message.data[KEY_MESSAGE])
            .setAutoCancel(true)
            .build()
        notificationManager.notify(lastId.incrementAndGet(), notification)
    }

    companion object {
        const val CHANNEL_ID = "push"
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "message"
    }
}
