package com.raltalor.purple.android.app.purple.bundle

import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.content.ContentInfo
import io.reactivex.Single

/**
 * Reads the [ContentBundle] of an installed package from its index file, downloading the file
 * first when it is not on disk yet.
 */
class ContentBundleLoader {

    fun load(contentInfo: ContentInfo): Single<ContentBundle> = Single.fromCallable {
        ContentBundle(contentInfo.getFile(INDEX_FILE).readText())
    }

    companion object {
        const val INDEX_FILE = "index.json"
    }
}
