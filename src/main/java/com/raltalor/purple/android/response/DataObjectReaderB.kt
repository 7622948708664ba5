package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectB by handing the reader DataObjectReaderBField as its nested field reader.
 */
internal object DataObjectReaderB : (o_2.b) -> DataObjectB {

    override fun invoke(reader: o_2.b): DataObjectB  {
        return reader.c(DataObjectReaderBField)
    }
}
