package com.raltalor.purple.android.data

import android.content.Context
import android.net.Uri
import com.raltalor.purple.android.kiosk.purple.model.ContentIds
import java.io.File
import java.net.URLEncoder

/**
 * Where the files of an issue's downloaded package lie: the content storages (internal, then
 * external) hold `content/<encoded content id>/<version>/`; the newest version that has the file
 * wins.
 */
object FileRepository {

    /** The file URI of the file of the issue's package; in the internal storage when no package has it. */
    @JvmStatic
    fun getFileUri(context: Context, issueId: String, fileName: String): Uri {
        // The content id is URL-encoded as the folder names are, so a '/' in it becomes %2F and
        // cannot nest folders.
        val contentFolder = URLEncoder.encode(ContentIds.fromIssueId(issueId), "UTF-8")
        // External storage is left out when getExternalFilesDir returns null. Internal comes
        // first, so it wins when both hold the file.
        val roots = listOfNotNull(context.filesDir, context.getExternalFilesDir(null)).map { File(File(it, "content"), contentFolder) }
        val file = roots.asSequence()
            .flatMap { root -> root.listFiles().orEmpty().sortedByDescending { it.name.toIntOrNull() ?: -1 }.asSequence() }
            .map { File(it, fileName) }
            .firstOrNull { it.isFile }
            ?: File(roots.first(), fileName)
        return Uri.fromFile(file)
    }
}
