package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a PreviewIssueThumbnail by handing the reader PreviewIssueThumbnailFieldReader as its nested field reader.
 */
internal object PreviewIssueThumbnailReader : (ResponseReader.ListItemReader) -> PreviewIssueThumbnail {

    override fun invoke(reader: ResponseReader.ListItemReader): PreviewIssueThumbnail {
        // Item reader for a preview issue's thumbnails in PreviewIssuesQuery.
        return reader.readObject(PreviewIssueThumbnailFieldReader)
    }
}
