/*
 * Supplies the fixed name checkAppStatus as a string function.
 */
package com.raltalor.purple.android.app.purple.status

internal object CheckAppStatusName : () -> String {
    override fun invoke(): String {
        return "checkAppStatus"
    }
}
