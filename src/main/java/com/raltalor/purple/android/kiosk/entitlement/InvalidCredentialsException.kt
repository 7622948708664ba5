package com.raltalor.purple.android.kiosk.entitlement

/** The entitlement service refused the user name and password. */
class InvalidCredentialsException : Exception("Invalid user name or password")
