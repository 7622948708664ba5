package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.kiosk.purple.channel.ChannelFragment
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementSimpleFragment
import com.raltalor.purple.android.kiosk.purple.fragments.SubscriptionListFragment
import com.raltalor.purple.android.kiosk.purple.purchases.IssuePurchaseFragment
import com.raltalor.purple.android.kiosk.purple.storefront.issue.IssueOverviewFragment
import dagger.BindsInstance
import dagger.Component

/**
 * The kiosk screens' Dagger component: built by the kiosk context once its parts are, it injects
 * the screens with those parts and the app services the kiosk was handed ([KioskModule]).
 */
@Component(modules = [KioskModule::class])
interface FragmentComponent {

    /** The kiosk, initialised; screens take it first, before anything else from the component. */
    fun initialize(): KioskContext

    fun trackingService(): KioskTrackingService

    fun inject(fragment: EntitlementSimpleFragment)

    fun inject(fragment: ChannelFragment)

    fun inject(fragment: DeleteIssueDialogFragment)

    fun injectIssueDetailFragment(fragment: IssueDetailFragment)

    fun inject(fragment: SubscriptionListFragment)

    fun inject(fragment: IssueOverviewFragment)

    fun inject(fragment: IssuePurchaseFragment)

    fun injectIssueOpenDialog(fragment: IssueOpenDialog)

    /**
     * Login screens are injected through this subcomponent, which adds the login mode to this
     * component's bindings.
     */
    fun entitlementLoginComponentBuilder(): EntitlementLoginComponent.Builder

    fun inject(fragment: KioskIssuesFragment)

    fun promoComponentBuilder(): PromoComponent.Builder

    fun previewComponentBuilder(): PreviewComponent.Builder

    @Component.Factory
    interface Factory {
        /**
         * The kiosk context is bound as an instance, so the modules can hand it and its parts to
         * the screens.
         */
        fun create(@BindsInstance kioskContext: PurpleKioskContext): FragmentComponent
    }
}
