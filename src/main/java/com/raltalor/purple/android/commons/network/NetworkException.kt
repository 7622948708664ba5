package com.raltalor.purple.android.commons.network

import java.io.IOException

/** A request that failed for want of a working network. */
open class NetworkException(message: String) : IOException(message)
