package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader
import com.raltalor.purple.android.response.ReceiptsResponse.DataObjectID

/**
 * Reads a DataObjectID by handing the reader DataObjectReaderIDField as its nested field reader.
 */
internal object DataObjectReaderID : (ResponseReader.ListItemReader) -> DataObjectID {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectID {
        return reader.readObject(DataObjectReaderIDField)
    }
}
