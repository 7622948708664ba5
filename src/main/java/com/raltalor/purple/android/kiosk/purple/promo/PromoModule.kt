package com.raltalor.purple.android.kiosk.purple.promo

import android.content.res.Resources
import com.raltalor.purple.android.content.ContentManager
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.storytellingengine.android.core.StorytellingContext
import dagger.Module
import dagger.Provides

/**
 * The promo screen's parts: the storytelling context of the promo content (its id and version),
 * the content manager its pages are read from, and the resources the storytelling factory reads.
 */
@Module
class PromoModule(private val contentId: String, private val contentVersion: Int) {

    /**
     * Each injection makes a new context from the id and version the module was built with.
     */
    @Provides
    fun storytellingContext(): StorytellingContext = StorytellingContext(contentId, contentVersion)

    /**
     * Taken through the kiosk context's provider at each injection.
     */
    @Provides
    fun contentManager(kioskContext: PurpleKioskContext): ContentManager = kioskContext.contentManagerProvider.get()

    /**
     * The application's resources, so no activity is held by what reads them.
     */
    @Provides
    fun resources(kioskContext: PurpleKioskContext): Resources = kioskContext.application.resources
}
