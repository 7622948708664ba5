package com.raltalor.purple.android.core

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.raltalor.purple.android.app.purple.kiosk.KioskApp
import java.io.File

/**
 * Content URIs for the files of a downloaded issue, served through the app's file provider so
 * that other apps can open them.
 */
class IssueFileProvider {
    companion object {
        /** The URI of the file at [path] in the issue's package folder. */
        fun getUri(context: Context, issueId: String, path: String): Uri {
            val kioskContext = (context.applicationContext as KioskApp).kioskContext
            // Throws IllegalArgumentException when the issue has no installed content.
            val folder = requireNotNull(kioskContext.getIssueContentManager().getContentInfo(issueId)) { "Issue $issueId is not installed" }.folder
            // The authority must match the provider's declared one and the file must lie in its
            // configured paths, or FileProvider throws.
            return FileProvider.getUriForFile(context, "${context.packageName}.contentprovider", File(folder, path))
        }
    }
}
