/*
 * Keeps the last known connected state and, in the constructor, registers a receiver for the
 * platform's connectivity broadcasts with the application. On each broadcast it asks the
 * ConnectivityManager again and notifies listeners only when that state flipped: onConnected with
 * the current network type, or onDisconnected. Listeners sit in a copy-on-write set, so one added
 * or removed during a notification does not break the loop.
 */
package com.raltalor.purple.android.commons.connectivity

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.CopyOnWriteArraySet

/**
 * [ConnectivityMonitor] over the platform's connectivity broadcasts; listeners hear of each change
 * of the connected state.
 */
@Suppress("DEPRECATION")
class ConnectivityServiceImpl(
    application: Application,
    private val connectivityManager: ConnectivityManager
) : ConnectivityMonitor {

    private val listeners = CopyOnWriteArraySet<ConnectivityListener>()

    /**
     * Set before the receiver is registered, so a broadcast that repeats the current state
     * notifies no one.
     */
    @Volatile
    private var connected = isConnected()

    init {
        application.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val nowConnected = isConnected()
                if (nowConnected != connected) {
                    connected = nowConnected
                    // Example: it was connected, and now there is no active network, so connected
                    // becomes false and each listener gets onDisconnected.
                    listeners.forEach { if (nowConnected) it.onConnected(networkType()) else it.onDisconnected() }
                }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    override fun addListener(listener: ConnectivityListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ConnectivityListener) {
        listeners.remove(listener)
    }

    /**
     * Asked again after the change, so a network that is gone by then gives OTHER.
     */
    private fun networkType(): NetworkType = when (connectivityManager.activeNetworkInfo?.type) {
        ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
        ConnectivityManager.TYPE_MOBILE -> NetworkType.MOBILE
        else -> NetworkType.OTHER
    }
}
