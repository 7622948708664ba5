package com.raltalor.purple.android.kiosk.purple.purchases

import com.raltalor.purple.android.catalog.type.ReceiptInput
import com.raltalor.purple.android.kiosk.purple.billing.BillingPurchase

/** Makes the catalog API's receipt of a store purchase of the app [packageName]. */
object ReceiptRequestMapper {

    /**
     * The product id names the purchase. The receipt and signature go as the store gave them.
     */
    fun map(purchase: BillingPurchase, packageName: String): ReceiptInput =
        ReceiptInput(packageName, purchase.productId, purchase.receipt, purchase.signature)
}
