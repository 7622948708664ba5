package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a DataObjectKF by handing the reader DataObjectReaderKFField as its nested field reader.
 */
internal object DataObjectReaderKF : (ResponseReader.ListItemReader) -> DataObjectKF {

    override fun invoke(reader: ResponseReader.ListItemReader): DataObjectKF {
        return reader.readObject(DataObjectReaderKFField)
    }
}
