package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssuePreviewThumbnail by handing the reader IssuePreviewThumbnailFieldReader as its nested field reader.
 */
internal object IssuePreviewThumbnailReader : (ResponseReader.ListItemReader) -> IssuePreviewThumbnail {

    override fun invoke(reader: ResponseReader.ListItemReader): IssuePreviewThumbnail {
        // Reads the thumbnails nested in an issue's previewIssue, not those of
        // PreviewIssuesQuery's results.
        return reader.readObject(IssuePreviewThumbnailFieldReader)
    }
}
