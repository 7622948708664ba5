package com.raltalor.xar

import com.raltalor.xar.toc.model.ChecksumAlgorithm
import java.io.InputStream

/**
 * A file in a xar archive's table of contents: its path [name], extracted [size], where its data
 * lies in the heap and the hex [checksum] of the extracted data.
 */
class XarEntry internal constructor(
    private val source: XarSource,
    val name: String,
    val size: Long,
    internal val offset: Long,
    internal val length: Long,
    internal val encoding: String?,
    val checksum: String?,
    val checksumAlgorithm: ChecksumAlgorithm
) {

    /** A new stream of the extracted data, read from the source; the caller closes it. */
    val inputStream: InputStream
        get() = source.openEntry(this)

    /**
     * Size is the extracted size, not the stored length in the heap.
     */
    override fun toString(): String = "XarEntry($name, $size bytes)"
}
