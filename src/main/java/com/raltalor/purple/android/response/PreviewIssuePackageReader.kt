package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a PreviewIssuePackage by handing the reader PreviewIssuePackageFieldReader as its nested field reader.
 */
internal object PreviewIssuePackageReader : (ResponseReader.ListItemReader) -> PreviewIssuePackage {

    override fun invoke(reader: ResponseReader.ListItemReader): PreviewIssuePackage {
        // Item reader for a preview issue's packages in PreviewIssuesQuery.
        return reader.readObject(PreviewIssuePackageFieldReader)
    }
}
