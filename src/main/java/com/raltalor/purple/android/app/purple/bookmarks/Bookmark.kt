package com.raltalor.purple.android.app.purple.bookmarks

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A stored bookmark: one row of the `bookmarks` table. A new one gets a random id and the current
 * time as its creation time.
 */
@Entity(tableName = "bookmarks")
class Bookmark(
    @PrimaryKey override var id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "issue_id") override var issueId: String? = null,
    @ColumnInfo(name = "content_name") override var contentName: String? = null,
    @ColumnInfo(name = "issue_type") override var issueType: String = "ISSUE",
    override var section: String? = null,
    override var title: String? = null,
    override var page: Int? = null,
    @ColumnInfo(name = "page_label") override var pageLabel: String? = null,
    override var note: String? = null,
    @ColumnInfo(name = "thumbnail_path") override var thumbnailPath: String? = null,
    override var presenter: String? = null,
    override var state: ByteArray? = null,
    override var created: Long? = System.currentTimeMillis(),
    @ColumnInfo(name = "legacy") var isLegacy: Boolean = false,
    override var pageId: String? = null,
    override var pageAlias: String? = null,
    @ColumnInfo(name = "sharingEnabled") override var isSharingEnabled: Boolean = false,
    override var sharingText: String? = null,
    override var sharingUrl: String? = null,
    override var customData: Map<String, String> = emptyMap()
) : com.raltalor.purple.android.app.bookmarks.Bookmark
