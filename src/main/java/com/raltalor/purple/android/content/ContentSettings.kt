package com.raltalor.purple.android.content

import com.raltalor.purple.android.content.manager.database.PackageBundle
import okhttp3.HttpUrl

/** Tells the content manager where each package bundle is downloaded from. */
fun interface ContentSettings {
    /**
     * Called during indexing, on the download thread, for each archive bundle.
     */
    fun resolve(packageBundle: PackageBundle): HttpUrl
}
