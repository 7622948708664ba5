package com.raltalor.purple.android.core

import java.io.File

/**
 * The kiosk's file storage: the files that `storage:` URIs name, by their path below its root.
 */
class FileStore(private val root: File) {

    /**
     * A null path yields the root folder itself.
     */
    fun getFile(path: String?): File = File(root, path.orEmpty())
}
