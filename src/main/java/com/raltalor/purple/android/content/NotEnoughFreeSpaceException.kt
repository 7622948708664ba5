package com.raltalor.purple.android.content

import java.io.IOException

/** The storage lacks room for a download: [required] bytes, [available] usable. */
class NotEnoughFreeSpaceException(val required: Long, val available: Long) :
    IOException("Not enough free space: $required bytes required, $available available")
