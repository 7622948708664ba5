package com.raltalor.purple.android.content.manager.database

import java.io.File
import java.net.URLEncoder

/** Where a package's files lie and how its bundles and files are told apart. */
object PackageBundleUtils {

    /** The folder of one package version in [storage]: `<storage>/<encoded id>/<version>`. */
    @JvmStatic
    fun getPackageFolder(storage: ContentStorage, contentPackage: ContentPackage): File =
        File(File(storage.folder, URLEncoder.encode(contentPackage.id, "UTF-8")), contentPackage.version.toString())

    /** The key of a file's row in the content database: its bundle id and path. */
    @JvmStatic
    fun getFileKey(file: ContentFile): Pair<String, String> = file.bundleId to file.path

    /** Whether the bundle is a xar archive whose entries are the files (else a single asset). */
    @JvmStatic
    fun isEntry(packageBundle: PackageBundle): Boolean = packageBundle.name.endsWith(".xar", ignoreCase = true)
}
