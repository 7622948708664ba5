package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.storytellingengine.android.widget.stage.JumpToElementAlignment

/**
 * An element of a page to jump to once the page is shown, and where to place it.
 */
data class JumpToElementInfo(val elementId: String?, val alignment: JumpToElementAlignment) {
    companion object {
        /**
         * Same as calling the constructor; a null element id is kept as given.
         */
        fun create(elementId: String?, alignment: JumpToElementAlignment) = JumpToElementInfo(elementId, alignment)
    }
}
