package com.raltalor.purple.android.kiosk.purple.service

import com.raltalor.purple.android.content.ContentPackageEvent
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.ContentStorage
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Predicate
import java.util.concurrent.Callable

/*
 * The small parts of [PurpleIssueContentManager]: its event filter, log messages, error handler
 * and the tasks behind refreshIssues, updateIssues and deleteIssueFiles.
 */

private val logger get() = PurpleIssueContentManager.logger

/** Lets through the content package events of one content id. */
internal class ContentIdFilter(private val contentId: String) : Predicate<ContentPackageEvent> {
    /**
     * Exact id match, so every version of that content passes.
     */
    override fun test(event: ContentPackageEvent): Boolean = event.contentPackage.id == contentId
}

/** The warning when entitlements could not be refreshed or an unpaid package not deleted. */
internal class ReportPaymentFailure(private val contentPackage: ContentPackage) : () -> Any? {
    /**
     * The package name tags the line.
     */
    override fun invoke(): Any? = "[${contentPackage.name}] Handling the denied download failed"
}

/** The log line before a coming-soon issue is fetched afresh. */
internal class FetchingComingSoonMessage(private val issue: KioskIssue) : () -> Any? {
    override fun invoke(): Any? = "[${issue.name}] Coming soon without content, fetching the issue"
}

/** The log line when a coming-soon issue was found in the kiosk again. */
internal class ComingSoonFetchedMessage(private val issue: KioskIssue) : () -> Any? {
    override fun invoke(): Any? = "[${issue.name}] Coming-soon issue fetched afresh"
}

/** Logs that an issue's package was added and its download queued. */
internal object LogIssueAdded : Action {
    override fun run() = logger.info { "Issue package added, download queued" }
}

/** Logs that a temporarily unavailable issue's package was added again and its download queued. */
internal object LogIssueAddedAgain : Action {
    override fun run() = logger.info { "Temporarily unavailable issue package added again, download queued" }
}

/** Logs a failure to remove an issue's files. */
internal class LogIssueFilesRemovalError(private val issue: KioskIssue) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = logger.warn(throwable) { "[${issue.name}] Removing the issue's files failed" }
}

/**
 * Forgets the cached states of the downloaded issues, so that each is computed afresh when it is
 * next read.
 */
internal class RefreshIssuesTask(private val manager: PurpleIssueContentManager) {
    operator fun invoke() {
        // Every downloaded package, whether or not the kiosk still lists its issue.
        manager.getAllPackages().forEach { manager.refreshIssueState(it, null) }
    }
}

/**
 * Brings the kiosk's items up to date with their downloads: each downloaded item's state is
 * recomputed, and an item whose package is there in another version is added again (addIssue
 * then updates the package where it should).
 */
internal class UpdateIssuesTask(
    private val manager: PurpleIssueContentManager,
    private val issues: List<KioskIssue>
) {
    operator fun invoke() {
        val packages = manager.getAllPackages()
        issues.forEach { issue ->
            val versions = packages.filter { it.id == issue.contentId }
            val current = versions.firstOrNull { it.version == issue.version }
            when {
                // The listed version is there, so only its state is recomputed.
                current != null -> manager.refreshIssueState(current, issue)
                // Only another version is there. blockingAwait waits on this thread and rethrows a
                // failure, which stops the issues after it. Issues with no package are left alone.
                versions.isNotEmpty() -> manager.addIssue(issue).blockingAwait()
            }
        }
    }
}

/** Deletes an issue's downloaded files when its package is kept in the given storage. */
internal class IssueFilesDeletion(
    private val manager: PurpleIssueContentManager,
    private val issue: KioskIssue,
    private val storage: ContentStorage
) : Callable<CompletableSource> {
    /**
     * Runs when subscribed. An issue with no package in this storage completes without deleting
     * anything.
     */
    override fun call(): CompletableSource =
        manager.getPackages(storage).flatMapCompletable { packages ->
            if (packages.any { it.id == issue.contentId }) manager.deleteIssue(issue) else Completable.complete()
        }
}
