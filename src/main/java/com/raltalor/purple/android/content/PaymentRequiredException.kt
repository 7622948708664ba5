package com.raltalor.purple.android.content

/** The content server refused a package until it is paid for (HTTP 402). */
class PaymentRequiredException(message: String) : Exception(message)
