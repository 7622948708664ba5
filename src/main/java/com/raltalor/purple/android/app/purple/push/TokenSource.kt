package com.raltalor.purple.android.app.purple.push

import io.reactivex.Single

/**
 * Where the push token comes from: the push provider's setup, its current token, and the
 * deletion of the app's instance at the provider.
 */
interface TokenSource {

    /** Sets the provider up; runs on the main thread. */
    fun initialize()

    /**
     * The provider's current push token; in the Firebase source it is read only when subscribed
     * to.
     */
    fun getToken(): Single<String>

    /** Drops the token at the provider; blocks, so it runs off the main thread. */
    fun deleteInstanceId()
}
