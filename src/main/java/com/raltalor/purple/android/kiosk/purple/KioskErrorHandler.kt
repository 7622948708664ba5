package com.raltalor.purple.android.kiosk.purple

/** Rethrows errors of the kiosk's work unchanged, checked ones included. */
object KioskErrorHandler {

    /**
     * JvmStatic lets Java call it statically, and Nothing lets Kotlin use it in expressions.
     */
    @JvmStatic
    fun rethrow(throwable: Throwable): Nothing = throw throwable
}
