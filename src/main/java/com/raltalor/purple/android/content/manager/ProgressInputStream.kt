package com.raltalor.purple.android.content.manager

import java.io.FilterInputStream
import java.io.InputStream

/** An input stream that reports every byte read to a [Tachometer]. */
class ProgressInputStream(input: InputStream, private val tachometer: Tachometer) : FilterInputStream(input) {

    /**
     * -1 marks the end of the stream and is not counted.
     */
    override fun read(): Int = super.read().also { if (it >= 0) tachometer.addProgress(1) }

    /**
     * A bulk read may return 0 or -1, and neither adds progress.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) tachometer.addProgress(it.toLong()) }
}
