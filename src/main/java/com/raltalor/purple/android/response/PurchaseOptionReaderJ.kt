package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader
import com.raltalor.purple.android.catalog.type.PurchaseOption

/**
 * Same mapping as PurchaseOptionReader, with the raw value held in a local before conversion.
 */
internal object PurchaseOptionReaderJ : (ResponseReader.ListItemReader) -> PurchaseOption {

    override fun invoke(reader: ResponseReader.ListItemReader): PurchaseOption {
        val value = reader.readString()
        return PurchaseOption.fromRawValue(value)
    }
}
