package com.raltalor.purple.android.content.manager.database

/**
 * One downloadable part of a content package: a xar archive of files or a single asset file, its
 * [size] in bytes (-1 when unknown), for package [contentId] in [version].
 */
data class PackageBundle(
    val id: String,
    val name: String,
    val size: Long,
    val contentId: String,
    val version: Int
)
