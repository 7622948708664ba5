package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectGH by handing the reader DataObjectReaderGHField as its nested field reader.
 */
internal object DataObjectReaderGH : (o_2.b) -> DataObjectGH {

    override fun invoke(reader: o_2.b): DataObjectGH {
        return reader.c(DataObjectReaderGHField)
    }
}
