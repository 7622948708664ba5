package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectKG by handing the reader DataObjectReaderKGField as its nested field reader.
 */
internal object DataObjectReaderKG : (ResponseReader.ListItemReader) -> DataObjectKG {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectKG {
        return reader.readObject(DataObjectReaderKGField)
    }
}
