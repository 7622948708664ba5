package com.raltalor.purple.android.app.purple.push

import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Single
import javax.inject.Inject

/**
 * The [TokenSource] over Firebase Cloud Messaging.
 */
class PushNetworkClient @Inject constructor(private val messaging: FirebaseMessaging) : TokenSource {

    /** Auto-init makes Firebase fetch the token and hand a new one to the messaging service. */
    override fun initialize() {
        messaging.setAutoInitEnabled(true)
    }

    /**
     * fromCallable defers the token read until subscription, so it runs on the subscriber's
     * thread.
     */
    override fun getToken(): Single<String> = Single.fromCallable { messaging.getToken() }

    override fun deleteInstanceId() {
        messaging.deleteToken()
    }
}
