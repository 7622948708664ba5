package com.raltalor.purple.android.commons.connectivity

/**
 * Kind of network the device is connected through.
 */
enum class NetworkType {
    WIFI,
    MOBILE,
    /**
     * This covers any connection that is neither Wi-Fi nor mobile, such as ethernet.
     */
    OTHER
}
