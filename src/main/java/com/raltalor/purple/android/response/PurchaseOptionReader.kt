/*
 * Maps each string item of a GraphQL response list to a PurchaseOption by passing it to
 * PurchaseOption.fromRawValue.
 */
package com.raltalor.purple.android.response

import com.apollographql.apollo.api.internal.ResponseReader
import com.raltalor.purple.android.catalog.type.PurchaseOption

internal object PurchaseOptionReader : (ResponseReader.ListItemReader) -> PurchaseOption {
    override fun invoke(reader: ResponseReader.ListItemReader) = PurchaseOption.fromRawValue(reader.readString())
}
