package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectJG by handing the reader DataObjectReaderJGField as its nested field reader.
 */
internal object DataObjectReaderJG : (o_2.b) -> DataObjectJG {

    override fun invoke(reader: o_2.b): DataObjectJG {
        return reader.c(DataObjectReaderJGField)
    }
}
