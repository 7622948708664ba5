package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectC by handing the reader DataObjectReaderCField as its nested field reader.
 */
internal object DataObjectReaderC : (ResponseReader.ListItemReader) -> DataObjectC {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectC  {
        return reader.readObject(DataObjectReaderCField)
    }
}
