package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectD by handing the reader DataObjectReaderDField as its nested field reader.
 */
internal object DataObjectReaderD : (o_2.b) -> DataObjectD {

    override fun invoke(reader: o_2.b): DataObjectD  {
        return reader.c(DataObjectReaderDField)
    }
}
