/*
 * Builds the log message for a filtered action URL as a `() -> String` supplier, so the text is
 * only formatted when it is invoked.
 */
package com.raltalor.purple.android.app.purple.onboarding

internal class FilteredUrlLog(private val url: String) : () -> String {
    override fun invoke(): String {
        return "Filtered action url $url"
    }
}
