package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Finds the kiosk's issues that can be downloaded: "find" asks the kiosk's server, "load" looks in
 * the kiosk's local catalog.
 */
interface DownloadableIssueService {
    /** The issue with this id, empty when the kiosk does not know it. */
    fun fetchIssueById(issueId: String): Maybe<KioskIssue>

    /**
     * Asks the server; completes empty when no issue has this alias.
     */
    fun findIssueByAlias(alias: String): Maybe<KioskIssue>

    fun findIssueByExternalId(externalId: String): Maybe<KioskIssue>

    /**
     * Looks only in the local catalog, without asking the server.
     */
    fun loadIssueByAlias(alias: String): Maybe<KioskIssue>

    fun loadIssueByExternalId(externalId: String): Maybe<KioskIssue>

    /** The issues (or previews) with these ids that have content; those without are left out. */
    fun loadIssuesByIds(issueIds: List<String>): Single<List<KioskIssue>>
}
