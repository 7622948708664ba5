package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectGH by handing the reader DataObjectReaderGHField as its nested field reader.
 */
internal object DataObjectReaderGH : (ResponseReader.ListItemReader) -> DataObjectGH {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectGH {
        return reader.readObject(DataObjectReaderGHField)
    }
}
