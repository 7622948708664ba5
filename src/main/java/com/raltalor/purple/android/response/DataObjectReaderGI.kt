package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectGI by handing the reader DataObjectReaderGIField as its nested field reader.
 */
internal object DataObjectReaderGI : (ResponseReader.ListItemReader) -> DataObjectGI {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectGI {
        return reader.readObject(DataObjectReaderGIField)
    }
}
