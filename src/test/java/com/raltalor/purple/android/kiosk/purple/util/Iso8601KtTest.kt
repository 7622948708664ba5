/*
 * Checks Iso8601Kt.parseAsIso8601: the same moment written in UTC and at +02:00 must give the same
 * epoch milliseconds, and a plain date without time or offset must throw DateTimeParseException.
 */
package com.raltalor.purple.android.kiosk.purple.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.threeten.bp.format.DateTimeParseException

class Iso8601KtTest {

    @Test
    fun parsesOffsetsToTheSameInstant() {
        assertEquals(1_600_000_000_000L, Iso8601Kt.parseAsIso8601("2020-09-13T12:26:40Z").time)
        // 14:26:40 at +02:00 is 12:26:40 UTC, the same 1_600_000_000_000 ms.
        assertEquals(1_600_000_000_000L, Iso8601Kt.parseAsIso8601("2020-09-13T14:26:40+02:00").time)
    }

    @Test(expected = DateTimeParseException::class)
    fun rejectsTextWithoutOffset() {
        Iso8601Kt.parseAsIso8601("2020-09-13")
    }
}
