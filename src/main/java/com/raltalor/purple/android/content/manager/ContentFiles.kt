package com.raltalor.purple.android.content.manager

/**
 * File types of a package's files, told by their names: metadata (the bundle's JSON/XML index and
 * navigation), pages (HTML) and resources (images, media, the rest). Metadata and pages are
 * essential: with them on disk an issue can be opened while resources still download.
 */
object ContentFiles {

    const val METADATA = 0
    const val PAGE = 1
    const val RESOURCE = 2

    /**
     * Goes by the last extension and ignores case: "a.b.JSON" is METADATA, "Page.HTM" is PAGE, and
     * a name with no dot is RESOURCE.
     */
    @JvmStatic
    fun typeOf(path: String): Int = when (path.substringAfterLast('.', "").lowercase()) {
        "json", "xml" -> METADATA
        "html", "htm" -> PAGE
        else -> RESOURCE
    }

    /**
     * True for METADATA and PAGE.
     */
    @JvmStatic
    fun isEssential(fileType: Int): Boolean = fileType == METADATA || fileType == PAGE
}
