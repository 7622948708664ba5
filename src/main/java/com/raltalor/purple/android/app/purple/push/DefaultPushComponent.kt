/*
 * Wraps one FirebaseMessaging for the app. initialize installs the service that forwards token
 * changes and messages, so nothing reaches the push manager before that call.
 */
package com.raltalor.purple.android.app.purple.push

import android.app.Application
import com.google.firebase.messaging.FirebaseMessaging
import com.raltalor.purple.android.app.push.PushMessage

/**
 * The Firebase [PushComponent]: its messaging service passes new tokens and received messages to
 * the push manager.
 */
class DefaultPushComponent(application: Application) : PushComponent {

    private val messaging = FirebaseMessaging(application)

    override fun firebaseMessaging(): FirebaseMessaging = messaging

    override fun initialize(dependencies: PushComponent.Dependencies) {
        messaging.setMessagingService(object : FirebaseMessaging.MessagingService {
            override fun onNewToken(token: String) {
                // The push manager is fetched at each callback, not when initialize runs.
                dependencies.pushManager.get().onTokenRefreshed(token)
            }

            override fun onMessageReceived(data: Map<String, String>) {
                // Each message's data map is wrapped as a PushMessage.
                dependencies.pushManager.get().onMessageReceived(PushMessage(data))
            }
        })
    }
}
