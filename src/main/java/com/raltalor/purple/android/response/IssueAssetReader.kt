package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssueAsset by handing the reader IssueAssetFieldReader as its nested field reader.
 */
internal object IssueAssetReader : (ResponseReader.ListItemReader) -> IssueAsset {

    override fun invoke(reader: ResponseReader.ListItemReader): IssueAsset {
        // Passed to readItems for an issue's assets; IssueAssetFieldReader reads the fields.
        return reader.readObject(IssueAssetFieldReader)
    }
}
