package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssuePreviewPackage by handing the reader IssuePreviewPackageFieldReader as its nested field reader.
 */
internal object IssuePreviewPackageReader : (ResponseReader.ListItemReader) -> IssuePreviewPackage {

    override fun invoke(reader: ResponseReader.ListItemReader): IssuePreviewPackage {
        // Reads the packages nested in an issue's previewIssue, not those of PreviewIssuesQuery.
        return reader.readObject(IssuePreviewPackageFieldReader)
    }
}
