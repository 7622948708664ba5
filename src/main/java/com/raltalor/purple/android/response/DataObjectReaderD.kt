package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectD by handing the reader DataObjectReaderDField as its nested field reader.
 */
internal object DataObjectReaderD : (ResponseReader.ListItemReader) -> DataObjectD {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectD  {
        return reader.readObject(DataObjectReaderDField)
    }
}
