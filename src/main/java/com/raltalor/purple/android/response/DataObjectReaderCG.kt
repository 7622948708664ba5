package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectCG by handing the reader DataObjectReaderCGField as its nested field reader.
 */
internal object DataObjectReaderCG : (ResponseReader.ListItemReader) -> DataObjectCG {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectCG {
        return reader.readObject(DataObjectReaderCGField)
    }
}
