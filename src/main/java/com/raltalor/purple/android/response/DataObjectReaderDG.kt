package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectDG by handing the reader DataObjectReaderDGField as its nested field reader.
 */
internal object DataObjectReaderDG : (o_2.b) -> DataObjectDG {

    override fun invoke(reader: o_2.b): DataObjectDG {
        return reader.c(DataObjectReaderDGField)
    }
}
