package com.raltalor.purple.android.app.purple.bundle

import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.content.ContentInfo
import io.reactivex.Single

/**
 * Reads the [ContentBundle] of an installed package from its index file, downloading the file
 * (metadata) first when it is not on disk yet.
 */
class ContentBundleLoader {

    fun load(contentInfo: ContentInfo): Single<ContentBundle> = Single.fromCallable {
        // The package keeps each bundle's files in a folder named by the bundle; the index file
        // is one of the metadata files.
        contentInfo.ensureMetadataAvailable()
        // first() throws NoSuchElementException when no index.json exists, and the Single then
        // fails.
        val indexFile = contentInfo.folder.walk().first { it.name == INDEX_FILE }
        // The path is the index's folder relative to the package folder: for example,
        // <folder>/news/index.json gives "news".
        ContentBundle(indexFile.readText(), indexFile.parentFile!!.relativeTo(contentInfo.folder).path)
    }

    companion object {
        const val INDEX_FILE = "index.json"
    }
}
