package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads an IssuePackage by handing the reader IssuePackageFieldReader as its nested field reader.
 */
internal object IssuePackageReader : (ResponseReader.ListItemReader) -> IssuePackage {

    override fun invoke(reader: ResponseReader.ListItemReader): IssuePackage  {
        // Item reader for an issue's packages; IssuePackageFieldReader reads each item's fields.
        return reader.readObject(IssuePackageFieldReader)
    }
}
