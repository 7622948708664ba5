package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectC by handing the reader DataObjectReaderCField as its nested field reader.
 */
internal object DataObjectReaderC : (o_2.b) -> DataObjectC {

    override fun invoke(reader: o_2.b): DataObjectC  {
        return reader.c(DataObjectReaderCField)
    }
}
