/*
 * Dagger subcomponent that injects a PromoFragment. Its builder must be given a PromoModule
 * through promoModule before build, because the component's promo bindings come from that module.
 */
package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.kiosk.purple.promo.PromoFragment
import com.raltalor.purple.android.kiosk.purple.promo.PromoModule
import dagger.Subcomponent

/** Injects the kiosk's promo screen, with its promo content ([PromoModule]). */
@Subcomponent(modules = [PromoModule::class])
interface PromoComponent {

    fun inject(fragment: PromoFragment)

    @Subcomponent.Builder
    interface Builder {
        fun promoModule(module: PromoModule): Builder

        fun build(): PromoComponent
    }
}
