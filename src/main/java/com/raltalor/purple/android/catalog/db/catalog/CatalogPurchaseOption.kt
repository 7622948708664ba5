package com.raltalor.purple.android.catalog.db.catalog

/** A way the user may get a catalog issue, or (for the purchase options) holds issues now. */
enum class CatalogPurchaseOption {
    /**
     * Names must match the API's raw values exactly; toCatalogPurchaseOption drops values that
     * match none.
     */
    SUBSCRIPTION_CODE,
    APP_STORE_PURCHASE,
    TRIAL,
    ENTITLEMENT
}
