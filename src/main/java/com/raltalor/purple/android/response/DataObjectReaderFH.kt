package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectFH by handing the reader DataObjectReaderFHField as its nested field reader.
 */
internal object DataObjectReaderFH : (ResponseReader.ListItemReader) -> DataObjectFH {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectFH {
        return reader.readObject(DataObjectReaderFHField)
    }
}
