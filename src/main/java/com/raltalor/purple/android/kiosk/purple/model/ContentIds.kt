package com.raltalor.purple.android.kiosk.purple.model

/**
 * Content ids of the kiosk's downloads: a content package carries the id of its kiosk item
 * ([KioskIssue.getIssueId]).
 */
object ContentIds {

    /** The id of the kiosk item whose package has this content id. */
    fun toIssueId(contentId: String): String = contentId

    /**
     * The id of the publication of the item whose package has this content id: null, as this
     * kiosk's content ids carry only the item's id (the purchases then take the item's own
     * publication from the kiosk).
     */
    fun getPublicationId(contentId: String): String? = null

    /** The content id of the kiosk item's package. */
    fun fromIssueId(issueId: String): String = issueId

    /** The content id as the reader compares it. */
    fun of(contentId: String): String = contentId
}
