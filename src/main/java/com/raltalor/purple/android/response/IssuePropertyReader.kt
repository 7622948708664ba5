package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssueProperty by handing the reader IssuePropertyFieldReader as its nested field reader.
 */
internal object IssuePropertyReader : (ResponseReader.ListItemReader) -> IssueProperty {

    override fun invoke(reader: ResponseReader.ListItemReader): IssueProperty  {
        // Item reader for an issue's properties; IssuePropertyFieldReader reads each item's
        // fields.
        return reader.readObject(IssuePropertyFieldReader)
    }
}
