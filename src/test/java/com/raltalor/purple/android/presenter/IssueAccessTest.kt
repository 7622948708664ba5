package com.raltalor.purple.android.presenter

import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.kiosk.purple.PurchaseDialog
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import java.io.File
import org.junit.BeforeClass
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's access check (action URLs, bookmarks, promo links) opens the reader by the kiosk's
 * purchase rules, whether the issue is downloaded or not; an issue to be bought asks for it.
 */
@RunWith(RobolectricTestRunner::class)
class IssueAccessTest {

    @Test
    fun aFreeIssueOpensUndownloadedAndADownloadedOneToBeBoughtAsksForItsPurchase() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val kiosk = app.kioskContext as PurpleKioskContext
        // The catalog comes from the stub after start-up. Wait up to 20 s until it holds
        // cg-summer, so the access checks below see it.
        AppStart.idleUntil(20_000) { kiosk.downloadableIssueService.fetchIssueById("cg-summer").blockingGet() != null }
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        assertTrue(kiosk.checkAccess("cg-summer").blockingGet())
        // An id the catalog lacks answers false rather than failing the Single.
        assertFalse(kiosk.checkAccess("unknown-issue").blockingGet())

        // January 2024 is on the device, but it is read with a subscription the user does not hold.
        val january = kiosk.catalogRepository.getIssue("dn-2024-01").blockingGet()!!
        // The stub's package folder is registered as the issue's local files, so the issue counts
        // as downloaded without fetching it.
        kiosk.getIssueContentManager().addLocalIssue(january, File("stubs/data/packages")).blockingAwait()
        try {
            // The issue is on the device, yet the access check still asks for a purchase.
            app.openIssueWithAccessCheck(activity, "dn-2024-01", null, TransitionType.FADE)
            AppStart.idleUntil { activity.supportFragmentManager.findFragmentByTag(PurchaseDialog::class.java.name) != null }
            // No reader was started: the purchase dialog came instead.
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            // In finally, so a failed assertion does not leave the package to the next test.
            AppStart.deleteDownloads(kiosk)
        }
    }

    companion object {
        /**
         * The stub serves the whole class and is started before any test's app starts up.
         */
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
