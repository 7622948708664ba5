package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectID by handing the reader DataObjectReaderIDField as its nested field reader.
 */
internal object DataObjectReaderID : (o_2.b) -> DataObjectID {

    override fun invoke(reader: o_2.b): DataObjectID {
        return reader.c(DataObjectReaderIDField)
    }
}
