package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssueThumbnail by handing the reader IssueThumbnailFieldReader as its nested field reader.
 */
internal object IssueThumbnailReader : (ResponseReader.ListItemReader) -> IssueThumbnail {

    override fun invoke(reader: ResponseReader.ListItemReader): IssueThumbnail {
        // Item reader for an issue's thumbnails; IssueThumbnailFieldReader reads each url.
        return reader.readObject(IssueThumbnailFieldReader)
    }
}
