package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectHE by handing the reader DataObjectReaderHEField as its nested field reader.
 */
internal object DataObjectReaderHE : (o_2.b) -> DataObjectHE {

    override fun invoke(reader: o_2.b): DataObjectHE {
        return reader.c(DataObjectReaderHEField)
    }
}
