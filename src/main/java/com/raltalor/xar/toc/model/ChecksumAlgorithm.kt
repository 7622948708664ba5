package com.raltalor.xar.toc.model

/**
 * A checksum style of a xar archive: the header's number for the table of contents and the
 * `style` attribute of the checksums in it.
 */
enum class ChecksumAlgorithm(val headerValue: Int, val style: String) {
    NONE(0, "none"),
    SHA1(1, "sha1"),
    MD5(2, "md5");

    companion object {
        fun fromHeaderValue(value: Int): ChecksumAlgorithm =
            values().firstOrNull { it.headerValue == value } ?: throw IllegalArgumentException("Unknown checksum algorithm: $value")

        /**
         * An unknown or missing style counts as NONE, while an unknown header value throws.
         */
        fun fromStyle(style: String?): ChecksumAlgorithm =
            values().firstOrNull { it.style.equals(style, ignoreCase = true) } ?: NONE
    }
}
