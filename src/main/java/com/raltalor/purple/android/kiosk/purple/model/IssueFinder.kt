package com.raltalor.purple.android.kiosk.purple.model

import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication

/** Finds a kiosk item by id among the publications' issues and their preview issues. */
object IssueFinder {

    /**
     * Checks each issue, then its preview. Null previews never match, and the first match wins.
     */
    @JvmStatic
    fun findIssue(publications: List<Publication>, issueId: String): KioskIssue? =
        publications.asSequence().flatMap { it.issues.asSequence() }
            .flatMap { sequenceOf(it, it.previewIssue) }
            .firstOrNull { it?.id == issueId }
}
