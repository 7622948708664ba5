package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectFL by handing the reader DataObjectReaderFLField as its nested field reader.
 */
internal object DataObjectReaderFL : (ResponseReader.ListItemReader) -> DataObjectFL {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectFL {
        return reader.readObject(DataObjectReaderFLField)
    }
}
