package com.raltalor.purple.android.commons.network

/** A request that was not made because the device is offline. */
class OfflineException : NetworkException("The device is offline")
