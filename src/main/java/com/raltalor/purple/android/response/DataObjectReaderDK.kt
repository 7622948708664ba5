package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectDK by handing the reader DataObjectReaderDKField as its nested field reader.
 */
internal object DataObjectReaderDK : (ResponseReader.ListItemReader) -> DataObjectDK {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectDK {
        return reader.readObject(DataObjectReaderDKField)
    }
}
