package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk

/** Finds any downloadable item of the kiosk by its id: an issue, a preview issue or the promo content. */
object KioskIssueResolver {

    /**
     * The search checks the promo content first, then each issue before its preview, and the first
     * match wins. It returns null when nothing matches.
     */
    fun resolveIssue(kiosk: Kiosk, id: String): KioskIssue? {
        kiosk.promoContent?.takeIf { it.id == id }?.let { return it }
        for (publication in kiosk.publications) {
            for (issue in publication.issues) {
                if (issue.id == id) return issue
                issue.previewIssue?.takeIf { it.id == id }?.let { return it }
            }
        }
        return null
    }
}
