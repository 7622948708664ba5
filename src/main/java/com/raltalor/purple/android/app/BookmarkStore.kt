package com.raltalor.purple.android.app

import io.reactivex.Maybe

/**
 * Keeps the reading position ("soft bookmark") of each issue.
 */
interface BookmarkStore {

    /** Keeps [state] as the reading position of the content. */
    fun saveBookmark(contentId: String, state: ByteArray)

    /** The content's reading position, empty when none is kept. */
    fun loadBookmark(contentId: String): Maybe<ByteArray>
}
