package com.raltalor.purple.android.kiosk.purple.model.network

import com.raltalor.purple.android.kiosk.purple.model.catalog.Category
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication

/**
 * The kiosk server's answer to `GET kiosk` (JSON): the publications with their issues, the
 * category tree and the promo content, in the catalog's own classes.
 */
class KioskResponse(
    val publications: List<Publication>?,
    val categories: List<Category>?,
    val promoContent: PromoContent?
)
