package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectGI by handing the reader DataObjectReaderGIField as its nested field reader.
 */
internal object DataObjectReaderGI : (o_2.b) -> DataObjectGI {

    override fun invoke(reader: o_2.b): DataObjectGI {
        return reader.c(DataObjectReaderGIField)
    }
}
