/*
 * Supplies the fixed checkAppStatus log text for the forbidden case.
 */
package com.raltalor.purple.android.app.purple.status

internal object ForbiddenDialogLog : () -> String {
    override fun invoke(): String {
        return "checkAppStatus -> forbidden -> show dialog"
    }
}
