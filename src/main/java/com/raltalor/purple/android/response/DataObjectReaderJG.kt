package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectJG by handing the reader DataObjectReaderJGField as its nested field reader.
 */
internal object DataObjectReaderJG : (ResponseReader.ListItemReader) -> DataObjectJG {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectJG {
        return reader.readObject(DataObjectReaderJGField)
    }
}
