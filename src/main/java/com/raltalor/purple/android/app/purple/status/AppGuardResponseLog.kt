/*
 * Builds the checkAppStatus log line around the response's string form, only when invoked.
 */
package com.raltalor.purple.android.app.purple.status

internal class AppGuardResponseLog(private val appGuardResponse: AppGuardResponse) : () -> String {
    override fun invoke(): String {
        return "checkAppStatus -> appGuardResponse: $appGuardResponse"
    }
}
