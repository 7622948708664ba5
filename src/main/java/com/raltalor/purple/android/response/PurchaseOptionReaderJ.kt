package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2
import com.raltalor.purple.android.catalog.type.PurchaseOption

/**
 * Same mapping as PurchaseOptionReader, with the raw value held in a local before conversion.
 */
internal object PurchaseOptionReaderJ : (o_2.b) -> PurchaseOption {

    override fun invoke(reader: o_2.b): PurchaseOption {
        val value = reader.a()
        return PurchaseOption.fromRawValue(value)
    }
}
