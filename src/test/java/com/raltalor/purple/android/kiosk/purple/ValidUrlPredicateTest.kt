package com.raltalor.purple.android.kiosk.purple

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidUrlPredicateTest {

    @Test
    fun acceptsOnlyWebUrls() {
        // An https URL passes; a blank string and a custom scheme are rejected.
        assertTrue(ValidUrlPredicate.test("https://example.com/cover.png"))
        assertFalse(ValidUrlPredicate.test(" "))
        assertFalse(ValidUrlPredicate.test("purple://kiosk/open"))
    }
}
