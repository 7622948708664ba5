package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectDK by handing the reader DataObjectReaderDKField as its nested field reader.
 */
internal object DataObjectReaderDK : (o_2.b) -> DataObjectDK {

    override fun invoke(reader: o_2.b): DataObjectDK {
        return reader.c(DataObjectReaderDKField)
    }
}
