package com.raltalor.purple.android.content.manager.database

import com.raltalor.purple.android.content.FileState

/**
 * One file of a content package: its [path] in the package folder, [size], download [state] and
 * [fileType] (see ContentFiles), from bundle [bundleId].
 */
data class ContentFile(
    val bundleId: String,
    val path: String,
    val size: Long,
    val state: FileState,
    val fileType: Int
)
