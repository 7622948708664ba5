package com.raltalor.purple.android.kiosk.purple.model

import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk
import com.raltalor.purple.android.kiosk.purple.model.network.KioskResponse

/**
 * Turns the kiosk server's answer into the app's [Kiosk]; parts the server leaves out are empty.
 */
object KioskConverter {

    /**
     * Missing publications or categories become empty lists; promo content is passed on as the
     * server sent it.
     */
    fun toKiosk(response: KioskResponse): Kiosk =
        Kiosk(response.publications.orEmpty(), response.categories.orEmpty(), response.promoContent)
}
