package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssueCategory by handing the reader IssueCategoryFieldReader as its nested field reader.
 */
internal object IssueCategoryReader : (ResponseReader.ListItemReader) -> IssueCategory {

    override fun invoke(reader: ResponseReader.ListItemReader): IssueCategory {
        // Wraps IssueCategoryFieldReader so that it fits readItems over the categories list.
        return reader.readObject(IssueCategoryFieldReader)
    }
}
