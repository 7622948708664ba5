/*
 * Supplies, on each call, the text "Result: " followed by the wrapped ResourceUpdateResult's
 * string form.
 */
package com.raltalor.purple.android.core.startup.tasks

import com.raltalor.purple.android.app.purple.status.ResourceUpdateResult

internal class StatusResultSupplier(private val result: ResourceUpdateResult) : () -> Any {
    override fun invoke(): Any {
        return "Result: $result"
    }
}
