package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectFL by handing the reader DataObjectReaderFLField as its nested field reader.
 */
internal object DataObjectReaderFL : (o_2.b) -> DataObjectFL {

    override fun invoke(reader: o_2.b): DataObjectFL {
        return reader.c(DataObjectReaderFLField)
    }
}
