package com.raltalor.purple.android.kiosk.purple

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NonBlankUrlPredicateTest {

    @Test
    fun acceptsOnlyWebUrls() {
        assertTrue(NonBlankUrlPredicate.test("https://example.com/cover.png"))
        assertFalse(NonBlankUrlPredicate.test(" "))
        assertFalse(NonBlankUrlPredicate.test("purple://kiosk/open"))
    }
}
