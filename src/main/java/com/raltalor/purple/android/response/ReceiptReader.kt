package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader
import com.raltalor.purple.android.response.ReceiptsResponse.Receipt

/**
 * Reads a Receipt by handing the reader ReceiptFieldReader as its nested field reader.
 */
internal object ReceiptReader : (ResponseReader.ListItemReader) -> Receipt {

    /**
     * Each item of the receipts list is an object with id and isValid, which ReceiptFieldReader
     * reads.
     */
    override fun invoke(reader: ResponseReader.ListItemReader): Receipt {
        return reader.readObject(ReceiptFieldReader)
    }
}
