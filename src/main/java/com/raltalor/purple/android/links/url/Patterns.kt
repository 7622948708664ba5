package com.raltalor.purple.android.links.url

import java.util.regex.Pattern

/**
 * Patterns of the app's own action URLs.
 */
object Patterns {
    /** The settings screen; a menu that has an item of it gets no extra settings entry. */
    @JvmField
    val EXPLAINED_SETTINGS_URL: Pattern = Pattern.compile("purple://app/settings(/.*)?")

    /** Writes feedback to the app's makers: an e-mail built from the feedback templates. */
    @JvmField
    val FEEDBACK_URL: Pattern = Pattern.compile("purple://app/feedback(/open)?")
}
