package com.raltalor.purple.android.kiosk.purple.billing

/** A billing flow that failed, and why. */
class BillingException(val reason: FailureReason, message: String? = reason.name) : Exception(message)
