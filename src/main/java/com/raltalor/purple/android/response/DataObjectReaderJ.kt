package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectJ by handing the reader DataObjectReaderJField as its nested field reader.
 */
internal object DataObjectReaderJ : (ResponseReader.ListItemReader) -> DataObjectJ {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectJ {
        return reader.readObject(DataObjectReaderJField)
    }
}
