// Stand-in for the consent management platform (an outside service): there is no consent dialog,
// no vendor has the user's consent, and consent never changes.
package com.raltalor.purple.android.cmp

import com.raltalor.purple.android.app.consent.ConsentManagementPlatform
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Gives the app its [ConsentManagementPlatform]; here the stand-in.
 */
class ConsentPlatformFactory @Inject constructor() {

    fun getConsentManagementPlatform(): ConsentManagementPlatform = NoConsentPlatform

    /** Stand-in platform: every vendor answers "no consent". */
    private object NoConsentPlatform : ConsentManagementPlatform {
        override fun consentChanges(): Flow<Unit> = emptyFlow()

        override fun getConsentStatus(vendorId: String): Boolean = false
    }
}
