package com.raltalor.purple.android.app.purple

import android.net.Uri
import com.google.common.base.Splitter

/**
 * Splits a mailto URI into its address and the decoded subject, cc, bcc and body headers.
 */
class MailtoUri(private val mailtoUri: Uri) {

    /**
     * Parsed once on first access; the raw encoded query is used so that an encoded "&" or "="
     * inside a value does not split it.
     */
    private val queryParams: Map<String, String> by lazy {
        parseQuery(mailtoUri.encodedQuery, "&", "=")
    }

    /**
     * Email address
     */
    val address get() = mailtoUri.schemeSpecificPart.substringBefore("?")
    /**
     * Values are decoded only after splitting, e.g. "subject=a%26b" gives "a&b".
     */
    val subject get() = queryParams["subject"]?.decode()
    val cc get() = queryParams["cc"]?.decode()
    val bcc get() = queryParams["bcc"]?.decode()
    val body get() = queryParams["body"]?.decode()

    /**
     * An empty or absent query yields no parameters; a pair without "=" has an empty value and of a
     * repeated key the last value counts.
     */
    private fun parseQuery(query: String?, separator: String, valueSeparator: String): Map<String, String>
            = if (query.isNullOrEmpty()) emptyMap() else Splitter.on(separator).split(query).associate { it.substringBefore(valueSeparator) to it.substringAfter(valueSeparator, "") }

    private fun String.decode() = Uri.decode(this)
}
