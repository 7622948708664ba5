package com.raltalor.purple.android.app.purple.push

import com.google.firebase.messaging.FirebaseMessaging
import javax.inject.Inject
import javax.inject.Provider

/**
 * The push provider's part of the object graph, a component dependency of the app component: it
 * supplies the messaging instance to the app graph and, once started with the app graph's
 * [Dependencies], hands the provider's tokens and messages to the push manager.
 */
interface PushComponent {

    /** Provision method: the app graph's binding for [FirebaseMessaging]. */
    fun firebaseMessaging(): FirebaseMessaging

    /** Connects the provider to the push manager; run once by the startup task. */
    fun initialize(dependencies: Dependencies)

    /**
     * What the push component takes from the app graph. The push manager is looked up only when a
     * token or message arrives.
     */
    class Dependencies @Inject constructor(val pushManager: Provider<PushManagerImpl>)
}
