package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2

/**
 * Reads a DataObjectKF by handing the reader DataObjectReaderKFField as its nested field reader.
 */
internal object DataObjectReaderKF : (o_2.b) -> DataObjectKF {

    override fun invoke(reader: o_2.b): DataObjectKF {
        return reader.c(DataObjectReaderKFField)
    }
}
