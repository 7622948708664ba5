package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectFH by handing the reader DataObjectReaderFHField as its nested field reader.
 */
internal object DataObjectReaderFH : (o_2.b) -> DataObjectFH {

    override fun invoke(reader: o_2.b): DataObjectFH {
        return reader.c(DataObjectReaderFHField)
    }
}
