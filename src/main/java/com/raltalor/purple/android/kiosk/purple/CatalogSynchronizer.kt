package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.storage.db.Database

/**
 * The kiosk's synchronizer: the catalog database follows the kiosk server, so every stored issue
 * and publication the server no longer sends is deleted.
 */
class CatalogSynchronizer(database: Database) : KioskSynchronizer(database) {

    /**
     * Everything the server sends is kept; nothing is filtered out locally.
     */
    override fun isIssueAllowed(issue: Issue): Boolean = true

    override fun isPublicationAllowed(publication: Publication): Boolean = true
}
