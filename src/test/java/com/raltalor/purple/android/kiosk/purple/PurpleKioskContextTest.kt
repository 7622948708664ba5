/*
 * Checks that after application startup the kiosk context has synced successfully from the server
 * started for the class. It also checks that the store repository serves the synced publications,
 * an issue looked up by alias, and the promo content.
 */
package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import org.junit.BeforeClass
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurpleKioskContextTest {

    @Test
    fun theAppLoadsTheStubKioskAtStartAndTheScreensReadIt() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)

        val kiosk = app.kioskContext as PurpleKioskContext
        // Only the first emitted sync state is checked, so it must already be Success when
        // awaitStartup returns.
        assertTrue(kiosk.kioskManager.observeSyncState().blockingFirst() is KioskSyncState.Success)
        val publications = kiosk.storeRepository.publications.blockingFirst()
        // Compared as sets, so the order in which publications arrive does not matter.
        assertEquals(setOf("daily-news", "city-guide"), publications.map { it.id }.toSet())
        assertEquals("spring", kiosk.storeRepository.getIssueByAlias("spring").blockingGet().alias)
        assertEquals("promo-spring", kiosk.storeRepository.promoContent.blockingFirst().get().id)
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
