package com.raltalor.purple.android.core

import com.raltalor.purple.android.content.ContentManager
import com.raltalor.purple.android.kiosk.purple.model.IssueIdentifier
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import mu.KLogging

/**
 * The issues read while the kiosk runs. An issue opened in the reader is marked for cleanup; once
 * the reader closes it, the downloads of the marked issues beyond the [keptIssues] read last are
 * removed (0 keeps them all). A new download warns when the kept issues are all taken.
 */
class KioskSession(private val contentManager: ContentManager, private val keptIssues: Int) {

    /** Content ids of the issues marked for cleanup, read last at the end. */
    private val markedIssues = LinkedHashSet<String>()

    fun markForCleanup(issue: IssueIdentifier) {
        synchronized(markedIssues) {
            // Removing and then adding moves a re-read issue to the end, so the set stays in read
            // order. Marking A, B, A gives [B, A].
            markedIssues.remove(issue.contentId)
            markedIssues.add(issue.contentId)
        }
    }

    fun cleanup(issue: IssueIdentifier) {
        // A count of 0 or less keeps every download, and the marks stay in place.
        if (keptIssues <= 0) {
            return
        }
        val surplus = synchronized(markedIssues) {
            // Only an issue marked through markForCleanup starts a cleanup.
            if (issue.contentId !in markedIssues) {
                return
            }
            // Every mark except the last keptIssues is dropped from the set. With 2 kept and marks
            // [A, B, C], A goes and [B, C] stay.
            markedIssues.toList().dropLast(keptIssues).also { markedIssues.removeAll(it) }
        }
        // Removals run on the io scheduler outside the lock. A failure is only logged, and its
        // mark is not restored.
        surplus.forEach { contentId ->
            contentManager.getPackage(contentId)
                .flatMapCompletable { contentManager.removePackage(it) }
                .subscribeOn(Schedulers.io())
                .subscribe({ logger.info { "Cleaned up $contentId" } }, { logger.warn(it) { "Could not clean up $contentId" } })
        }
    }

    /** Whether a new download will lead to a cleanup, as the kept issues are all taken. */
    fun shouldShowCleanupWarning(): Single<Boolean> = Single.fromCallable {
        // With 3 kept and 3 marked, the next issue read pushes out the oldest.
        keptIssues > 0 && synchronized(markedIssues) { markedIssues.size } >= keptIssues
    }

    companion object : KLogging()
}
