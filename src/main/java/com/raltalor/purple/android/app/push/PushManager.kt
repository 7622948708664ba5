package com.raltalor.purple.android.app.push

/**
 * Receives push messages and the push token, registers the token with the backend and hands both
 * on to the registered [PushListener]s.
 */
interface PushManager {

    fun init()

    fun getPushToken(): String?

    fun onMessageReceived(message: PushMessage)

    /**
     * A registered listener gets every later message and token change until it is unregistered.
     */
    fun registerPushListener(listener: PushListener)

    fun unregisterPushListener(listener: PushListener)

    /** The token under the key the backend expects, for services that pass it on. */
    fun getRegistrationTokenMap(): Map<String, String>

    /**
     * Told of each push message and each new push token.
     */
    interface PushListener {
        fun onPushReceived(message: PushMessage)
        // Always a token, unlike getPushToken, which may answer null.
        fun onPushTokenChanged(token: String)
    }
}
