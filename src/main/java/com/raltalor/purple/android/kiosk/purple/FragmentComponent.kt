package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementSimpleFragment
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

    fun inject(fragment: DeleteIssueDialogFragment)

    fun entitlementLoginComponentBuilder(): EntitlementLoginComponent.Builder

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance kioskContext: PurpleKioskContext): FragmentComponent
    }
}
