package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader

/**
 * Reads a ReceiptError by handing the reader ReceiptErrorFieldReader as its nested field reader.
 */
internal object ReceiptErrorReader : (ResponseReader.ListItemReader) -> ReceiptError {

    /**
     * Each item of the errors list is an object, so its fields are read through a nested field
     * reader.
     */
    override fun invoke(reader: ResponseReader.ListItemReader): ReceiptError {
        return reader.readObject(ReceiptErrorFieldReader)
    }
}
