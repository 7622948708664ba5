package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssuePreviewProperty by handing the reader IssuePreviewPropertyFieldReader as its nested field reader.
 */
internal object IssuePreviewPropertyReader : (ResponseReader.ListItemReader) -> IssuePreviewProperty {

    override fun invoke(reader: ResponseReader.ListItemReader): IssuePreviewProperty {
        // Reads the properties nested in an issue's previewIssue, not those of PreviewIssuesQuery.
        return reader.readObject(IssuePreviewPropertyFieldReader)
    }
}
