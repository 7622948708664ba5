package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a PreviewIssueAsset by handing the reader PreviewIssueAssetFieldReader as its nested field reader.
 */
internal object PreviewIssueAssetReader : (ResponseReader.ListItemReader) -> PreviewIssueAsset {

    override fun invoke(reader: ResponseReader.ListItemReader): PreviewIssueAsset {
        // Item reader for a preview issue's assets in PreviewIssuesQuery.
        return reader.readObject(PreviewIssueAssetFieldReader)
    }
}
