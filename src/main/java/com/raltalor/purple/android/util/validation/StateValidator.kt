package com.raltalor.purple.android.util.validation

/**
 * Makes a `when` over a state an expression that must cover every case: passing its result here
 * lets the compiler reject a `when` that leaves a state out.
 */
object StateValidator {
    /**
     * Returns value unchanged; only its use as an expression matters.
     */
    @JvmStatic
    fun <T> checkExhaustive(value: T): T = value
}
