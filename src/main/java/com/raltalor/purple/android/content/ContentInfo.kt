package com.raltalor.purple.android.content

import com.raltalor.purple.android.content.manager.database.ContentPackage
import java.io.File
import java.text.Normalizer

/**
 * An installed or installing content package as a reader sees it: its [folder] and its files,
 * each downloaded on demand when it is not on disk yet.
 */
class ContentInfo(
    val contentPackage: ContentPackage,
    val folder: File,
    private val downloader: ContentPackageDownloader
) {

    /** The file at [path] in the package folder, downloaded first if needed (blocks). */
    fun getFile(path: String): File {
        // Downloads the file before building the result, so the returned file is on disk once this
        // returns.
        downloader.ensureFileAvailable(path)
        // The path is NFKC-normalized, so a precomposed and a decomposed form of the same accented
        // name resolve to one file.
        return File(folder, Normalizer.normalize(path, Normalizer.Form.NFKC))
    }

    /** Downloads the package's metadata files that are missing (blocks). */
    fun ensureMetadataAvailable() = downloader.ensureMetadataAvailable()
}
