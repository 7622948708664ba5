package com.raltalor.purple.android.kiosk.purple.model

import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue

/** The properties the kiosk sends with the item, tracked along with it. */
val KioskIssue.trackingProperties: Map<String, String>
    get() = metadata.properties

/** The publication of the item (of its issue, for a preview); null for items outside a publication. */
val KioskIssue.publication: Publication?
    get() = when (this) {
        is Issue -> publication
        is PaidIssue -> issue?.publication
        else -> null
    }

/** The properties the kiosk sends with the publication, tracked with its issues. */
val Publication?.trackingProperties: Map<String, String>
    get() = this?.properties.orEmpty().associate { it.name to it.value }
