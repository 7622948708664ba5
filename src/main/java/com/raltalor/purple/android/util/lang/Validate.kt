package com.raltalor.purple.android.util.lang

/**
 * Makes a `when` an expression, so the compiler checks that it covers every case.
 */
fun Any?.validate() = Unit
