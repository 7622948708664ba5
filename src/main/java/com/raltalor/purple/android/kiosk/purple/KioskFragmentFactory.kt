package com.raltalor.purple.android.kiosk.purple

import androidx.fragment.app.Fragment
import com.raltalor.purple.android.kiosk.entitlement.LoginMode
import com.raltalor.purple.android.kiosk.purple.channel.ChannelFragment
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementLoginFragment
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementSimpleFragment
import com.raltalor.purple.android.kiosk.purple.purchases.IssuePurchaseFragment
import javax.inject.Inject

/** Makes the kiosk's screens. */
class KioskFragmentFactory @Inject constructor() {

    /**
     * The mode is passed through unchanged. createPaywallFragment comes through here with
     * MANUAL_LOGIN, so the paywall is this login screen.
     */
    fun createLoginFragment(loginMode: LoginMode): Fragment = EntitlementLoginFragment.newInstance(loginMode)

    /**
     * Unlike the login screen, this one is made without a login mode.
     */
    fun createEntitlementFragment(): Fragment = EntitlementSimpleFragment.newInstance()

    /** The channel screen, at the publication with this id if one is given. */
    @JvmOverloads
    fun createChannelFragment(publicationId: String? = null): Fragment = ChannelFragment.newInstance(publicationId)

    /** The paywall for a paid article: the login, through which the user's entitlement comes. */
    fun createPaywallFragment(): Fragment = createLoginFragment(LoginMode.MANUAL_LOGIN)

    /** The purchase screen of the issue with this id; with [hidePurchaseButton] it offers the subscriptions only. */
    fun createIssuePurchaseFragment(contentId: String, hidePurchaseButton: Boolean): Fragment =
        IssuePurchaseFragment.newInstance(contentId, hidePurchaseButton)

    /** The user's subscriptions: the issue detail without an issue (login and every publication's subscriptions). */
    fun createManageSubscriptionsFragment(): Fragment = IssueDetailFragment.newInstance()
}
