package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectKG by handing the reader DataObjectReaderKGField as its nested field reader.
 */
internal object DataObjectReaderKG : (o_2.b) -> DataObjectKG {

    override fun invoke(reader: o_2.b): DataObjectKG {
        return reader.c(DataObjectReaderKGField)
    }
}
