package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectJ by handing the reader DataObjectReaderJField as its nested field reader.
 */
internal object DataObjectReaderJ : (o_2.b) -> DataObjectJ {

    override fun invoke(reader: o_2.b): DataObjectJ {
        return reader.c(DataObjectReaderJField)
    }
}
