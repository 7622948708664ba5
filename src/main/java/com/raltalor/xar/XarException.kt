package com.raltalor.xar

import java.io.IOException

/**
 * A xar archive that cannot be read: a bad header, table of contents or checksum, or a failed read
 * (then the [cause]).
 */
class XarException(message: String, cause: Throwable? = null) : IOException(message, cause)
