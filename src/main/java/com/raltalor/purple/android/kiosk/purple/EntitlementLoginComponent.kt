/*
 * Dagger subcomponent reached through FragmentComponent's entitlementLoginComponentBuilder: the
 * builder takes an EntitlementLoginModule, build creates the subcomponent, and inject fills an
 * EntitlementLoginFragment's members from it and its parent.
 */
package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementLoginFragment
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementLoginModule
import dagger.Subcomponent

/** Injects a login screen, with its login mode ([EntitlementLoginModule]). */
@Subcomponent(modules = [EntitlementLoginModule::class])
interface EntitlementLoginComponent {

    fun inject(fragment: EntitlementLoginFragment)

    @Subcomponent.Builder
    interface Builder {
        fun module(module: EntitlementLoginModule): Builder

        fun build(): EntitlementLoginComponent
    }
}
