package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a PreviewIssueProperty by handing the reader PreviewIssuePropertyFieldReader as its nested field reader.
 */
internal object PreviewIssuePropertyReader : (ResponseReader.ListItemReader) -> PreviewIssueProperty {

    override fun invoke(reader: ResponseReader.ListItemReader): PreviewIssueProperty {
        // Item reader for a preview issue's properties in PreviewIssuesQuery.
        return reader.readObject(PreviewIssuePropertyFieldReader)
    }
}
