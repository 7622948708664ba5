package com.raltalor.purple.android.kiosk.purple

import androidx.fragment.app.Fragment
import com.raltalor.purple.android.kiosk.entitlement.LoginMode
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementLoginFragment
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementSimpleFragment
import javax.inject.Inject

/** Makes the kiosk's screens. */
class KioskFragmentFactory @Inject constructor() {

    fun createLoginFragment(loginMode: LoginMode): Fragment = EntitlementLoginFragment.newInstance(loginMode)

    fun createEntitlementFragment(): Fragment = EntitlementSimpleFragment.newInstance()

    /** The user's subscriptions: the issue detail without an issue (login and every publication's subscriptions). */
    fun createManageSubscriptionsFragment(): Fragment = IssueDetailFragment.newInstance()
}
