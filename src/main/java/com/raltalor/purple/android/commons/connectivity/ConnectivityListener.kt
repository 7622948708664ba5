package com.raltalor.purple.android.commons.connectivity

/**
 * Told when the device gains or loses its network connection.
 */
interface ConnectivityListener {
    /**
     * This is called on a change to connected, with the network type at that moment.
     */
    fun onConnected(networkType: NetworkType)
    fun onDisconnected()
}
