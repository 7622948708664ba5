package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssuePreviewAsset by handing the reader IssuePreviewAssetFieldReader as its nested field reader.
 */
internal object IssuePreviewAssetReader : (ResponseReader.ListItemReader) -> IssuePreviewAsset {

    override fun invoke(reader: ResponseReader.ListItemReader): IssuePreviewAsset {
        // Reads the assets nested in an issue's previewIssue, not those of PreviewIssuesQuery.
        return reader.readObject(IssuePreviewAssetFieldReader)
    }
}
