package com.raltalor.purple.android.commons.connectivity

/**
 * Tells whether the device is online and notifies listeners of changes.
 */
interface ConnectivityMonitor {
    /**
     * This gives the state at the moment of the call, and listeners hear only of later changes.
     */
    fun isConnected(): Boolean
    fun addListener(listener: ConnectivityListener)
    fun removeListener(listener: ConnectivityListener)
}
