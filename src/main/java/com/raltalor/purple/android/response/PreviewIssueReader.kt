package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a PreviewIssue by handing the reader PreviewIssueFieldReader as its nested field reader.
 */
internal object PreviewIssueReader : (ResponseReader.ListItemReader) -> PreviewIssue {

    override fun invoke(reader: ResponseReader.ListItemReader): PreviewIssue {
        // Item reader for the top-level previewIssues list of PreviewIssuesQuery.
        return reader.readObject(PreviewIssueFieldReader)
    }
}
