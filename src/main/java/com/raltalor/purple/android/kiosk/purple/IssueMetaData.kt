package com.raltalor.purple.android.kiosk.purple

import android.os.Bundle
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue

/**
 * The metadata of an issue that a web page opened from it can read: its id, name, version and
 * properties.
 */
object IssueMetaData {

    @JvmStatic
    fun createBundle(issue: KioskIssue?): Bundle = Bundle().apply {
        // A null issue gives an empty bundle.
        issue ?: return@apply
        putString("issueId", issue.id)
        putString("issueName", issue.contentName)
        putString("issueVersion", issue.version.toString())
        // Properties are put after the fixed keys, so a property named issueId, issueName or
        // issueVersion replaces that value.
        for ((name, value) in issue.metadata.properties) {
            putString(name, value)
        }
    }
}
