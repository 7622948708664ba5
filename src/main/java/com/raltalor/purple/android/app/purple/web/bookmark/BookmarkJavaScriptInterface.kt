/*
 * Exposes bookmark creation, deletion and listing to JavaScript in a WebView. Each call carries a
 * callback id that is handed to the base class's launch helpers, so the outcome can be matched to
 * the script's request. Creation has two paths: with a StorytellingDataSource and no issueId, the
 * issue and page fields come from the content currently shown; otherwise they must all come from
 * the params. Stored bookmarks are mapped to BookmarkDto for the script, and a local thumbnail
 * path becomes a resource URL relative to the bookmarks directory under filesDir.
 */
package com.raltalor.purple.android.app.purple.web.bookmark

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.purple.web.BaseJavascriptInterface
import com.raltalor.purple.android.app.purple.web.JavascriptApiException
import com.raltalor.purple.android.app.purple.web.parseJson
import com.raltalor.purple.android.presenter.storytelling.StorytellingDataSource
import mu.KLogging
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.File

class BookmarkJavaScriptInterface @JvmOverloads constructor(
    webView: WebView,
    private val bookmarkManager: BookmarkManager,
    private val issuePagerFragment: StorytellingDataSource? = null,
) : BaseJavascriptInterface(webView) {

    @JavascriptInterface
    fun createBookmark(callbackId: String, params: String?) {
        scope.launchWithResult(callbackId) {
            // A null params string or a null parse result fails the call with
            // IllegalArgumentException.
            val parsedParams = params?.parseJson<BookmarkParams>() ?: throw IllegalArgumentException("No valid params provided")
            val bookmark = bookmarkManager.createEmptyBookmark().apply {
                this.title = parsedParams.title.require { "No valid title provided" }
                this.note = parsedParams.description.require { "No valid description provided" }

                // A script on a reader page that sends only a title and description takes this
                // branch; any non-blank issueId takes the else branch, even when a data source is
                // present.
                if (issuePagerFragment != null && parsedParams.issueId.isNullOrBlank()) {
                    val issue = issuePagerFragment.getIssue() ?: throw IllegalStateException("No issue available")
                    val page = issuePagerFragment.getContent() ?: throw IllegalStateException("No page available")
                    this.presenter = issuePagerFragment.getAppComponent().getPresenterName()
                    // Presenter names other than the two listed fall back to ISSUE.
                    this.issueType = when (issuePagerFragment.getAppComponent().getPresenterName()) {
                        "ChannelContentPresenter" -> IssueType.ARTICLE.name
                        "KioskContentPresenter" -> IssueType.ISSUE.name
                        else -> IssueType.ISSUE.name
                    }
                    this.pageId = page.id
                    this.pageAlias = page.alias
                    this.page = page.pageIndex
                    this.pageLabel = page.pageLabel
                    this.issueId = issue.id
                    this.contentName = issue.contentName
                    // Sharing is enabled only when the page has a sharing object, but the text and
                    // URL are read from sharingText and externalUrl.
                    page.sharing?.let {
                        this.isSharingEnabled = true
                        this.sharingText = page.sharingText
                        this.sharingUrl = page.externalUrl
                    }
                    this.customData = parsedParams.properties ?: mapOf()
                    // With no image URL, a screenshot of the current page is passed to
                    // createBookmarkWithScreenshot; otherwise the URL is stored as the thumbnail
                    // path unchanged.
                    if (parsedParams.imageUrl.isNullOrBlank()) {
                        val saved = bookmarkManager.createBookmarkWithScreenshot(this, issuePagerFragment.getScreenshotOfCurrentPage())
                        return@launchWithResult BookmarkResult(saved.toBookmarkDto())
                    } else {
                        this.thumbnailPath = parsedParams.imageUrl
                        return@launchWithResult BookmarkResult(bookmarkManager.createBookmark(this).toBookmarkDto())
                    }
                } else {
                    this.issueId = parsedParams.issueId.requireValidString { "No valid issueId provided" }
                    this.thumbnailPath = parsedParams.imageUrl
                    val issueType = parsedParams.issueType.require { "No valid issueType provided" }
                    this.issueType = issueType.name
                    // This when has no else branch, so adding an IssueType constant will not
                    // compile until it is mapped here; the mapping is the reverse of the presenter
                    // mapping above.
                    this.presenter = when (issueType) {
                        IssueType.ARTICLE -> "ChannelContentPresenter"
                        IssueType.ISSUE -> "KioskContentPresenter"
                    }
                    // Only an explicit true enables sharing; null or false leaves the sharing
                    // fields unset, and sharingText and sharingUrl are checked only when it is
                    // true.
                    if (parsedParams.hasSharing == true) {
                        this.isSharingEnabled = true
                        this.sharingText = parsedParams.sharingText.requireValidString { "No valid sharingText provided" }
                        this.sharingUrl = parsedParams.sharingUrl.requireValidString { "No valid sharingURL provided" }
                    }
                    this.customData = parsedParams.properties ?: mapOf()
                    return@launchWithResult BookmarkResult(bookmarkManager.createBookmark(this).toBookmarkDto())
                }
            }
        }
    }

    /**
     * Posts no result value; the callback only learns whether deletion succeeded.
     */
    @JavascriptInterface
    fun deleteBookmark(callbackId: String, params: String?) {
        scope.launchWithoutResult(callbackId) {
            val parsedParams = params?.parseJson<BookmarkIdParams>() ?: throw IllegalArgumentException("No valid params provided")
            val id = parsedParams.id
            // Throws IllegalArgumentException when the id is null or blank.
            require(!id.isNullOrBlank()) { "No valid ID provided" }
            // A false return from the manager is sent to the script as the NOT_FOUND error code.
            if (!bookmarkManager.deleteBookmarkById(id)) {
                throw JavascriptApiException("NOT_FOUND")
            }
        }
    }

    @JavascriptInterface
    fun getBookmarks(callbackId: String) {
        scope.launchWithResult(callbackId) {
            BookmarkListResult(
                bookmarks = bookmarkManager.getAllBookmarks().map { it.toBookmarkDto() }
            )
        }
    }

    /**
     * Gaps are filled with defaults: a null title, note or issueId becomes an empty string, an
     * unknown issueType name becomes ISSUE and a null created time becomes 0. A thumbnail path
     * that parses as an http or https URL is returned in its normalized form, any other path goes
     * through toResourceUrl, and a null path stays null.
     */
    private fun Bookmark.toBookmarkDto() = BookmarkDto(
        id = id,
        title = title.orEmpty(),
        issueId = issueId ?: "",
        description = note.orEmpty(),
        issueType = IssueType.values().find { it.name == issueType } ?: IssueType.ISSUE,
        pageId = pageId,
        pageLabel = pageLabel,
        pageIndex = page,
        hasSharing = isSharingEnabled,
        sharingText = sharingText,
        sharingUrl = sharingUrl,
        imageUrl = thumbnailPath?.toHttpUrlOrNull()?.toString() ?: thumbnailPath?.toResourceUrl(),
        properties = customData,
        timestamp = created ?: 0,
    )

    private fun String.toResourceUrl(): String {
        val path = File(this).relativeTo(File(webView.context.filesDir, "bookmarks")).path
        return Uri.Builder()
            .scheme("resource")
            .authority("bookmarks")
            .appendPath(path)
            .build()
            .toString()
    }

    companion object : KLogging()
}
