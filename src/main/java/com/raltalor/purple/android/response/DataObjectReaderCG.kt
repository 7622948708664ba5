package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectCG by handing the reader DataObjectReaderCGField as its nested field reader.
 */
internal object DataObjectReaderCG : (o_2.b) -> DataObjectCG {

    override fun invoke(reader: o_2.b): DataObjectCG {
        return reader.c(DataObjectReaderCGField)
    }
}
