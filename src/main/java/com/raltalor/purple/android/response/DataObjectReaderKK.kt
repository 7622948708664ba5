package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectKK by handing the reader DataObjectReaderKKField as its nested field reader.
 */
internal object DataObjectReaderKK : (ResponseReader.ListItemReader) -> DataObjectKK {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectKK {
        return reader.readObject(DataObjectReaderKKField)
    }
}
