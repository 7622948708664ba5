package com.raltalor.purple.android.di

/**
 * The app's event bus: subscribers' `@Subscribe` methods receive the events posted.
 */
interface EventBus {
    fun register(subscriber: Any)
    fun unregister(subscriber: Any)
    fun post(event: Any)
}
