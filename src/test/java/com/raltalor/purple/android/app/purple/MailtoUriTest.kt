/*
 * Checks how MailtoUri splits a mailto URI into its address and its subject, cc, bcc and body
 * headers.
 */
package com.raltalor.purple.android.app.purple

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MailtoUriTest {

    @Test
    fun splitsHeadersBeforeDecodingThem() {
        // The subject holds encoded & and = characters. Decoding before splitting would cut it
        // into extra headers, so "a&b=c" proves the split comes first.
        val mailto = MailtoUri(Uri.parse("mailto:help@example.com?subject=a%26b%3Dc&cc=x%40y.z&bcc=b@c.d&body=Hello%20World"))
        assertEquals("help@example.com", mailto.address)
        assertEquals("a&b=c", mailto.subject)
        assertEquals("x@y.z", mailto.cc)
        assertEquals("b@c.d", mailto.bcc)
        assertEquals("Hello World", mailto.body)
    }

    @Test
    fun aRepeatedHeaderAndOneWithoutValueAreRead() {
        // With cc given twice, the later value wins. A header with no equals sign, as body is
        // here, reads as an empty string rather than null.
        val mailto = MailtoUri(Uri.parse("mailto:help@example.com?cc=a@b.c&cc=d@e.f&subject=Hi&body"))
        assertEquals("Hi", mailto.subject)
        assertEquals("d@e.f", mailto.cc)
        assertEquals("", mailto.body)
    }

    @Test
    fun addressWithoutQueryHasNoHeaders() {
        val mailto = MailtoUri(Uri.parse("mailto:help@example.com"))
        assertEquals("help@example.com", mailto.address)
        // Without a query, every header is null rather than empty.
        assertNull(mailto.subject)
        assertNull(mailto.body)
    }
}
