package com.raltalor.purple.android.content.manager

import android.net.ConnectivityManager

/** Reads the device's network state for the content downloads. */
class NetworkMonitor(private val connectivityManager: ConnectivityManager) {

    /**
     * No active network counts as not connected.
     */
    @Suppress("DEPRECATION")
    fun getNetworkInfo(): NetworkInfo = NetworkInfo(connectivityManager.activeNetworkInfo?.isConnected == true)

    /** The network state at one moment. */
    class NetworkInfo(private val connected: Boolean) {
        fun isConnected(): Boolean = connected
    }
}
