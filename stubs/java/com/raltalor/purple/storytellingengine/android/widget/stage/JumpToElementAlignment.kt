// Stand-in for the storytelling engine's element alignment (the engine is not available here),
// written from the reader's calls.
package com.raltalor.purple.storytellingengine.android.widget.stage

/** Where a page scrolls an element it jumps to: its top, centre or bottom edge. */
enum class JumpToElementAlignment {
    TOP, CENTER, BOTTOM;

    companion object {
        /** The alignment a URL's `align` parameter names; top when it names none. */
        @JvmStatic
        fun parse(value: String?): JumpToElementAlignment =
            values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: TOP
    }
}
