package com.raltalor.purple.android.kiosk.purple.promo

import android.view.View
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.kiosk.purple.KioskIssuesFragment
import com.raltalor.purple.android.presenter.storytelling.StorytellingPageFragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The kiosk's promo in the issue list's header: downloaded and shown as an embedded page, hidden
 * and shown again by its host.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class PromoFragmentTest {

    @Test
    fun thePromoIsDownloadedAndShownInTheHeaderUntilItsHostHidesIt() {
        AppStart.awaitStartup(RuntimeEnvironment.getApplication() as PurpleApplication)
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        val issues = activity.supportFragmentManager.fragments.filterIsInstance<KioskIssuesFragment>().single()
        val header = activity.findViewById<View>(ViewIds.kiosk_header)
        // Downloaded, loaded and embedded: the promo's page sits in the header, which its host shows.
        idleUntil(30_000) {
            val promo = issues.childFragmentManager.findFragmentById(ViewIds.kiosk_header) as? PromoFragment
            promo?.childFragmentManager?.findFragmentById(ViewIds.promoContainer) is StorytellingPageFragment && header.visibility == View.VISIBLE
        }
        screenshot(activity.window.decorView, "target/kiosk-promo.png")

        issues.hidePromo()
        idleUntil { header.visibility == View.INVISIBLE }
        issues.showPromo()
        assertEquals(View.VISIBLE, header.visibility)
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
