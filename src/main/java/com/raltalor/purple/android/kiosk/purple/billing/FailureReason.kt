package com.raltalor.purple.android.kiosk.purple.billing

/** Why a purchase did not go through. */
enum class FailureReason {
    /**
     * Each constant's name is the default message of a BillingException.
     */
    CANCELLED,
    ITEM_ALREADY_OWNED,
    ITEM_NOT_OWNED,
    UNKNOWN_PRODUCT,
    DEVELOPER_ERROR,
    BILLING_UNAVAILABLE,
    BILLING_SERVICE_UNAVAILABLE,
    UNSUPPORTED,
    VALIDATION_FAILED,
    UNKNOWN
}
