package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectKK by handing the reader DataObjectReaderKKField as its nested field reader.
 */
internal object DataObjectReaderKK : (o_2.b) -> DataObjectKK {

    override fun invoke(reader: o_2.b): DataObjectKK {
        return reader.c(DataObjectReaderKKField)
    }
}
