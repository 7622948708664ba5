/*
 * Reads a xar archive lazily through the subclass's ranged reads. The first access to entries runs
 * readTableOfContents, which parses the header, inflates the table of contents, checks it against
 * its checksum and flattens the nested file elements into XarEntry objects. Each entry later calls
 * openEntry, which reads its bytes from the heap and decodes them. heapStart is set while the
 * table of contents is read, and openEntry needs it, so entries must be read before any data.
 */
package com.raltalor.xar

import com.raltalor.xar.toc.model.ChecksumAlgorithm
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.w3c.dom.Element
import org.xml.sax.SAXException
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.xml.parsers.DocumentBuilderFactory

/**
 * A xar archive read in ranges: the 28-byte big-endian header ("xar!", header size, version,
 * compressed and uncompressed table-of-contents lengths, checksum algorithm), the zlib-compressed
 * XML table of contents, checked against its checksum in the heap, and the heap with the files'
 * data. Subclasses say where the bytes come from.
 */
abstract class XarSource {

    /**
     * Set to headerSize plus the compressed table-of-contents length, and zero until then. Entries
     * only come from that read, so openEntry always sees it set.
     */
    private var heapStart: Long = 0

    /** The archive's files, read from the table of contents on first use. */
    val entries: List<XarEntry> by lazy { readTableOfContents() }

    /** Opens [length] bytes of the archive from [offset]. */
    @Throws(IOException::class)
    protected abstract fun read(offset: Long, length: Long): InputStream

    /**
     * Reads exactly length bytes: a shorter stream makes readFully throw EOFException, which is
     * wrapped below. The array size is length.toInt(), so length must fit in an Int.
     */
    private fun readBytes(offset: Long, length: Long): ByteArray {
        try {
            return read(offset, length).use { input ->
                ByteArray(length.toInt()).also { DataInputStream(input).readFully(it) }
            }
        } catch (e: IOException) {
            // XarException is itself an IOException, so one thrown by read passes through
            // unwrapped rather than being wrapped twice.
            throw e as? XarException ?: XarException("Cannot read $length bytes at $offset", e)
        }
    }

    private fun readTableOfContents(): List<XarEntry> {
        // The header is read big-endian in order: 4 magic + 2 size + 2 version + 8 + 8 + 4
        // algorithm = 28 bytes.
        val header = DataInputStream(readBytes(0, HEADER_SIZE.toLong()).inputStream())
        if (header.readInt() != MAGIC) throw XarException("Not a xar archive")
        val headerSize = header.readUnsignedShort()
        val version = header.readUnsignedShort()
        val tocLengthCompressed = header.readLong()
        val tocLengthUncompressed = header.readLong()
        val tocChecksumAlgorithm = try {
            // Values other than 0, 1 or 2 throw IllegalArgumentException, which is turned into a
            // XarException here.
            ChecksumAlgorithm.fromHeaderValue(header.readInt())
        } catch (e: IllegalArgumentException) {
            throw XarException(e.message ?: "Bad checksum algorithm", e)
        }
        // A header larger than 28 bytes is accepted; its extra bytes are skipped, because the
        // table of contents starts at headerSize.
        if (headerSize < HEADER_SIZE || version != 1) throw XarException("Unsupported xar header: size $headerSize, version $version")

        val compressedToc = readBytes(headerSize.toLong(), tocLengthCompressed)
        // For example, headerSize 28 and a 1000-byte compressed table of contents put the heap at
        // 1028.
        heapStart = headerSize + tocLengthCompressed
        val toc = inflate(compressedToc, tocLengthUncompressed)
        val tocElement = try {
            // Takes the first toc element under the document's root element; a null result falls
            // through to "missing".
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(toc.inputStream()).documentElement.child("toc")
        } catch (e: SAXException) {
            throw XarException("Table of contents is not valid XML", e)
        } ?: throw XarException("Table of contents missing")

        // The checksum covers the compressed bytes, not the inflated XML, and is stored in the
        // heap at the offset the table of contents gives.
        if (tocChecksumAlgorithm != ChecksumAlgorithm.NONE) {
            val checksum = tocElement.child("checksum") ?: throw XarException("Table of contents checksum missing")
            // A SHA1 checksum at offset 0 with size 20 is heap bytes 1028 to 1047 in the example
            // above.
            val stored = readBytes(heapStart + checksum.long("offset"), checksum.long("size")).toByteString()
            if (stored != hash(compressedToc.toByteString(), tocChecksumAlgorithm)) {
                throw XarException("Table of contents does not match its checksum")
            }
        }
        return mutableListOf<XarEntry>().also { addFiles(tocElement, "", it) }
    }

    private fun addFiles(parent: Element, folder: String, entries: MutableList<XarEntry>) {
        // Directory names become path prefixes, so file b.txt inside directory a is named
        // "a/b.txt". Types other than directory and file are skipped.
        parent.children("file").forEach { file ->
            val path = folder + (file.text("name") ?: throw XarException("File without name"))
            when (file.text("type")) {
                "directory" -> addFiles(file, "$path/", entries)
                "file" -> {
                    // A file without a data element gets zero size, offset and length, so
                    // openEntry gives it an empty stream without reading.
                    val data = file.child("data")
                    val extractedChecksum = data?.child("extracted-checksum")
                    entries += XarEntry(
                        source = this,
                        name = path,
                        size = data?.long("size") ?: 0,
                        offset = data?.long("offset") ?: 0,
                        length = data?.long("length") ?: 0,
                        encoding = data?.child("encoding")?.getAttribute("style"),
                        checksum = extractedChecksum?.textContent?.trim(),
                        checksumAlgorithm = ChecksumAlgorithm.fromStyle(extractedChecksum?.getAttribute("style"))
                    )
                }
            }
        }
    }

    internal fun openEntry(entry: XarEntry): InputStream {
        if (entry.length == 0L) return ByteArray(0).inputStream()
        val raw = try {
            read(heapStart + entry.offset, entry.length)
        } catch (e: IOException) {
            throw e as? XarException ?: XarException("Cannot read ${entry.name}", e)
        }
        // Both compressed encodings are decoded by InflaterInputStream, that is, as zlib streams;
        // a missing encoding means the bytes are stored raw.
        return when (entry.encoding) {
            null, "application/octet-stream" -> raw
            "application/x-gzip", "application/zlib" -> InflaterInputStream(raw)
            else -> {
                // Closes the stream already opened, such as an HTTP response, before failing.
                raw.close()
                throw XarException("Unsupported encoding ${entry.encoding} of ${entry.name}")
            }
        }
    }

    private fun inflate(compressed: ByteArray, uncompressedLength: Long): ByteArray {
        val inflater = Inflater()
        try {
            inflater.setInput(compressed)
            val result = ByteArray(uncompressedLength.toInt())
            var done = 0
            while (done < result.size && !inflater.finished()) {
                val n = inflater.inflate(result, done, result.size - done)
                // Stops when the inflater produced nothing and wants more input or a dictionary,
                // so truncated data cannot loop forever; the length check below then fails.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                done += n
            }
            if (done != result.size) throw XarException("Table of contents is shorter than its header says")
            return result
        } catch (e: DataFormatException) {
            throw XarException("Table of contents cannot be decompressed", e)
        } finally {
            // Frees the inflater's native memory on every path.
            inflater.end()
        }
    }

    private fun hash(data: ByteString, algorithm: ChecksumAlgorithm): ByteString = when (algorithm) {
        ChecksumAlgorithm.SHA1 -> data.sha1()
        ChecksumAlgorithm.MD5 -> data.md5()
        ChecksumAlgorithm.NONE -> ByteString.EMPTY
    }

    /**
     * Looks only at direct child elements, skipping text nodes and deeper descendants.
     */
    private fun Element.children(name: String): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }
    }

    private fun Element.child(name: String): Element? = children(name).firstOrNull()

    private fun Element.text(name: String): String? = child(name)?.textContent?.trim()

    /**
     * A missing or non-numeric value throws, naming both the tag and its parent.
     */
    private fun Element.long(name: String): Long =
        text(name)?.toLongOrNull() ?: throw XarException("<$name> missing in <$tagName>")

    private companion object {
        const val MAGIC = 0x78617221 // "xar!"
        const val HEADER_SIZE = 28
    }
}
