package com.raltalor.purple.android.app.bookmarks

import android.os.Parcelable
import com.raltalor.purple.android.kiosk.purple.model.ContentIds

/**
 * A bookmark on one page of an issue, as the app sees it; the bookmark store's entity implements it.
 * It travels in intents (the reader opens at it).
 */
interface Bookmark : Parcelable {
    var id: String
    /**
     * Null for a bookmark without an issue. contentId is then null too.
     */
    var issueId: String?
    var contentName: String?
    var issueType: String
    var section: String?
    var title: String?
    var page: Int?
    var pageLabel: String?
    var note: String?
    var thumbnailPath: String?
    var presenter: String?
    var state: ByteArray?
    var created: Long?
    var pageId: String?
    var pageAlias: String?
    var isSharingEnabled: Boolean
    var sharingText: String?
    var sharingUrl: String?
    var customData: Map<String, String>

    /** The content id of the bookmarked issue's package. */
    val contentId: String?
        get() = issueId?.let { ContentIds.fromIssueId(it) }
}
