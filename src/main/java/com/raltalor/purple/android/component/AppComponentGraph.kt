/*
 * Hands a reader activity, through one object, the app's shared managers and services it reads
 * from. It also holds the few commands that take the user out of the reader: to a bookmark, to the
 * kiosk, or closing it. The running presenter is reached as BaseActivityCallbacks, so callers get
 * its metadata and name without knowing its class.
 */
package com.raltalor.purple.android.component

import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.NavigationManager
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.app.metadata.MetadataManager
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.di.PresenterDependencies
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService

/**
 * The app's services as a reader (presenter) activity sees them, and the reader's ways back to the
 * kiosk and to bookmarks.
 */
interface AppComponentGraph {
    fun getKioskContext(): KioskContext
    fun getConfigurationManager(): ConfigurationManager
    fun openBookmark(bookmark: Bookmark)
    fun getKioskPurchasesManager(): KioskPurchasesManager
    fun getIssueContentManager(): IssueContentManager
    fun showKiosk()
    /**
     * Named for the kiosk's data source, it returns the DownloadableIssueService.
     */
    fun getKioskDataSource(): DownloadableIssueService
    /**
     * The presenter now shown, which supplies the key-value details for the debug report.
     */
    fun getContentPresenter(): BaseActivityCallbacks
    fun getBookmarkManager(): BookmarkManager
    fun getPresenterTracking(): PresenterTracking
    fun getActionUrlManager(): ActionUrlManager
    fun getMetadataManager(): MetadataManager
    fun getAppMenuManager(): AppMenuManager
    fun getPresenterDependencies(): PresenterDependencies
    fun getNavigationManager(): NavigationManager
    /** Closes the reader. */
    fun close()
}
