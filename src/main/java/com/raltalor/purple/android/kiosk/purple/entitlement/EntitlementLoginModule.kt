package com.raltalor.purple.android.kiosk.purple.entitlement

import com.raltalor.purple.android.kiosk.entitlement.LoginMode
import dagger.Module
import dagger.Provides

/** The login screen's mode, read from its arguments. */
@Module
class EntitlementLoginModule(private val fragment: EntitlementLoginFragment) {

    /**
     * Unscoped, so Dagger calls this again each time a LoginMode is injected.
     */
    @Provides
    fun loginMode(): LoginMode = fragment.readLoginMode()
}
