package com.raltalor.purple.android.response

import com.apollographql.apollo.api.r.o_2
import com.raltalor.purple.android.catalog.type.PurchaseOption

/**
 * Maps the raw value read from the reader to a PurchaseOption; unknown values depend on
 * fromRawValue.
 */
internal object PurchaseOptionReader : (o_2.b) -> PurchaseOption {
    override fun invoke(reader: o_2.b) = PurchaseOption.fromRawValue(reader.a())
}
