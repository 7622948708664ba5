package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectB by handing the reader DataObjectReaderBField as its nested field reader.
 */
internal object DataObjectReaderB : (ResponseReader.ListItemReader) -> DataObjectB {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectB  {
        return reader.readObject(DataObjectReaderBField)
    }
}
