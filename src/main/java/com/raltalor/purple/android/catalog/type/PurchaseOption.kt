package com.raltalor.purple.android.catalog.type

/**
 * The catalog API's enum PurchaseOption: a way the user may get an issue (or, in the purchase
 * options query, holds one). A value this app does not know is read as [UNKNOWN__].
 */
enum class PurchaseOption(val rawValue: String) {
    SUBSCRIPTION_CODE("SUBSCRIPTION_CODE"),
    APP_STORE_PURCHASE("APP_STORE_PURCHASE"),
    TRIAL("TRIAL"),
    ENTITLEMENT("ENTITLEMENT"),
    UNKNOWN__("UNKNOWN__");

    companion object {
        /**
         * A raw value that matches no constant exactly (the match is case-sensitive) maps to
         * UNKNOWN__ instead of throwing.
         */
        fun fromRawValue(rawValue: String): PurchaseOption = values().find { it.rawValue == rawValue } ?: UNKNOWN__
    }
}
