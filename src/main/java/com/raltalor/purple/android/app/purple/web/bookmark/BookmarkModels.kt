package com.raltalor.purple.android.app.purple.web.bookmark

/*
 * The bookmark bridge's parameters and answers, as the page sends and reads them (JSON).
 */

/** What a bookmark is about: an article of a channel or a page of an issue. */
enum class IssueType { ARTICLE, ISSUE }

/**
 * Every field has a default, so Kotlin generates a no-arg constructor for Gson; keys the page
 * leaves out stay null.
 */
class BookmarkParams(
    val title: String? = null,
    val description: String? = null,
    val issueId: String? = null,
    val imageUrl: String? = null,
    val issueType: IssueType? = null,
    val hasSharing: Boolean? = null,
    val sharingText: String? = null,
    val sharingUrl: String? = null,
    val properties: Map<String, String>? = null
)

/**
 * Null when the page sends no id.
 */
class BookmarkIdParams(val id: String? = null)

/**
 * Wrapped so the page reads {bookmark: ...} rather than the bare object.
 */
class BookmarkResult(val bookmark: BookmarkDto)

/**
 * Likewise {bookmarks: [...]}; no bookmarks gives an empty array.
 */
class BookmarkListResult(val bookmarks: List<BookmarkDto>)

/** A stored bookmark as the page sees it. */
class BookmarkDto(
    val id: String,
    val title: String,
    val issueId: String,
    val description: String,
    val issueType: IssueType,
    val pageId: String?,
    val pageLabel: String?,
    val pageIndex: Int?,
    val hasSharing: Boolean,
    val sharingText: String?,
    val sharingUrl: String?,
    val imageUrl: String?,
    val properties: Map<String, String>,
    val timestamp: Long
)

/** The value, or an invalid-argument failure with [lazyMessage] when there is none. */
internal inline fun <T : Any> T?.require(lazyMessage: () -> String): T =
    this ?: throw IllegalArgumentException(lazyMessage())

/** The text, or an invalid-argument failure with [lazyMessage] when it is missing or blank. */
internal inline fun String?.requireValidString(lazyMessage: () -> String): String =
    if (isNullOrBlank()) throw IllegalArgumentException(lazyMessage()) else this
