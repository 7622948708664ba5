package com.raltalor.purple.android.issues

import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageEntry
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import io.reactivex.Completable
import io.reactivex.Observable
import java.io.File

/**
 * The downloaded content of the kiosk's items, as the kiosk's sync sees it (the members the kiosk
 * update calls).
 */
interface IssueContentManager {

    /** Every downloaded package. */
    fun getPackageEntries(): List<PackageEntry>

    fun getAllPackages(): List<ContentPackage>

    /** Recomputes the package's issue state for the kiosk's item (null: the item left the kiosk). */
    fun refreshIssueState(contentPackage: ContentPackage, issue: KioskIssue?)

    /** Adds an issue's content that is already on the device, in the given folder. */
    fun addLocalIssue(issue: Issue, localFolder: File): Completable

    /** Removes the item's downloaded content. */
    fun removeIssue(issue: KioskIssue?, silent: Boolean): Completable

    /** Deletes the item's downloaded content, stopping its download first. */
    fun deleteIssue(issue: KioskIssue): Completable

    /** Adds the item's content package for download (or indexes it again after a failed indexing). */
    fun addIssue(issue: KioskIssue): Completable

    /** The content's state now and on each change. */
    fun observeIssueState(contentId: String, contentVersion: Int): Observable<IssueState>

    /** The installed or installing content, null when it is not on the device. */
    fun getContentInfo(contentId: String): ContentInfo?
}
