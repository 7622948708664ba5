/*
 * Supplies the fixed checkAppStatus log text for the update-required case.
 */
package com.raltalor.purple.android.app.purple.status

internal object UpdateRequiredLog : () -> String {
    override fun invoke(): String {
        return "checkAppStatus -> update required"
    }
}
