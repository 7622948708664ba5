package com.raltalor.purple.android.app.consent

import kotlinx.coroutines.flow.Flow

/**
 * The consent management platform: whether the user consented to each vendor, and when that
 * changes.
 */
interface ConsentManagementPlatform {

    /** Emits each time the user's consent changes. */
    fun consentChanges(): Flow<Unit>

    /** True when the user consented to the vendor with this id. */
    fun getConsentStatus(vendorId: String): Boolean
}
