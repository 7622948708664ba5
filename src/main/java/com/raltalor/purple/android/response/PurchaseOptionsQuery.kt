/*
 * Defines the PurchaseOptions query, which takes no variables and reads the top-level
 * purchaseOptions list into Data.
 */
package com.raltalor.purple.android.response

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.raltalor.purple.android.catalog.type.PurchaseOption

/** The ways the app's user holds issues now (the options their receipts, codes and login give). */
class PurchaseOptionsQuery :
    CatalogOperation<PurchaseOptionsQuery.Data>(DOCUMENT, "PurchaseOptions"), Query<PurchaseOptionsQuery.Data, PurchaseOptionsQuery.Data, Operation.Variables> {

    /**
     * Each item is read by PurchaseOptionReader. A missing list yields an empty one, and null
     * items are dropped.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> =
        ResponseFieldMapper.invoke { reader -> Data(reader.readItems(PURCHASE_OPTIONS, PurchaseOptionReader)) }

    class Data(val purchaseOptions: List<PurchaseOption>) : CatalogOperation.Data()

    companion object {
        private val PURCHASE_OPTIONS = listField("purchaseOptions")

        /**
         * The operation id is the sha256 of this text.
         */
        const val DOCUMENT = "query PurchaseOptions { purchaseOptions }"
    }
}
