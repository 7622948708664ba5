package com.raltalor.purple.android.kiosk.purple.model

/**
 * Names one kiosk item's content by its content id.
 */
data class IssueIdentifier(val contentId: String) {
    companion object {
        fun of(contentId: String) = IssueIdentifier(contentId)

        /** The id of the kiosk item whose package has the content id. */
        @JvmStatic
        fun fromContentId(contentId: String): String = ContentIds.toIssueId(contentId)
    }
}
