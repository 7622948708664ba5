package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an Issue by handing the reader IssueFieldReader as its nested field reader.
 */
internal object IssueReader : (ResponseReader.ListItemReader) -> Issue {

    override fun invoke(reader: ResponseReader.ListItemReader): Issue  {
        // Item reader for the top-level issues list of IssuesQuery.
        return reader.readObject(IssueFieldReader)
    }
}
