package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectHE by handing the reader DataObjectReaderHEField as its nested field reader.
 */
internal object DataObjectReaderHE : (ResponseReader.ListItemReader) -> DataObjectHE {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectHE {
        return reader.readObject(DataObjectReaderHEField)
    }
}
