package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectDG by handing the reader DataObjectReaderDGField as its nested field reader.
 */
internal object DataObjectReaderDG : (ResponseReader.ListItemReader) -> DataObjectDG {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectDG {
        return reader.readObject(DataObjectReaderDGField)
    }
}
