/*
 * Tests the promo shown in the header of the kiosk's issue list. shownPromo waits until the promo
 * fragment, a child of the issues fragment, has embedded a StorytellingPageFragment and the header
 * is visible, then returns the promo. The first test recreates the activity and must find the
 * promo again, hides and shows it through the issues fragment, and feeds it storytelling actions,
 * checking the screen or outside intent each one yields. The second test starts offline, destroys
 * the activity while the promo waits, and checks that reconnecting sends the stub no further promo
 * request.
 */
package com.raltalor.purple.android.kiosk.purple.promo

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.web.WebFragment
import com.raltalor.purple.android.kiosk.purple.KioskIssuesFragment
import com.raltalor.purple.android.kiosk.purple.channel.ChannelFragment
import com.raltalor.purple.android.kiosk.purple.purchases.IssuePurchaseFragment
import com.raltalor.purple.android.presenter.storytelling.StorytellingPageFragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenArtefactAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenFileAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenUrlAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenWebUrlAction

/**
 * The kiosk's promo in the issue list's header: downloaded and shown as an embedded page, hidden
 * and shown again by its host; its actions; its state kept over a recreated activity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class PromoFragmentTest {

    /** The promo once it is downloaded, loaded and embedded: its page sits in the header, which its host shows. */
    private fun shownPromo(activity: FragmentActivity): PromoFragment {
        // single() requires exactly one issues fragment among the activity's fragments.
        val issues = activity.supportFragmentManager.fragments.filterIsInstance<KioskIssuesFragment>().single()
        val header = activity.findViewById<View>(ViewIds.kiosk_header)
        // Both must hold at once: the promo's container holds the embedded page, and the header
        // view is visible; the download may take up to 30 seconds.
        idleUntil(30_000) {
            // The promo lives in the issues fragment's child manager, not the activity's; the safe
            // cast gives null while the header slot is empty or holds something else.
            val promo = issues.childFragmentManager.findFragmentById(ViewIds.kiosk_header) as? PromoFragment
            promo?.childFragmentManager?.findFragmentById(ViewIds.promoContainer) is StorytellingPageFragment && header.visibility == View.VISIBLE
        }
        // Looked up again because the promo found inside the wait lambda is local to it.
        return issues.childFragmentManager.findFragmentById(ViewIds.kiosk_header) as PromoFragment
    }

    @Test
    fun thePromoIsShownInTheHeaderItsActionsGoWhereTheyPointAndItStaysShownWhenTheActivityIsRecreated() {
        AppStart.awaitStartup(RuntimeEnvironment.getApplication() as PurpleApplication)
        val controller = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        // The promo is fully shown once before recreation, so the second call checks the state
        // brought over to the new activity rather than a first load.
        shownPromo(controller.get())
        // recreate replaces the activity, so the activity, views and fragments are all taken again
        // from the controller.
        controller.recreate()
        val activity = controller.get()
        val promo = shownPromo(activity)
        val issues = activity.supportFragmentManager.fragments.filterIsInstance<KioskIssuesFragment>().single()
        val header = activity.findViewById<View>(ViewIds.kiosk_header)
        screenshot(activity.window.decorView, "target/kiosk-promo.png")

        // Hiding leaves the header INVISIBLE, not GONE, and needs idling, while showing is
        // asserted at once below.
        issues.hidePromo()
        idleUntil { header.visibility == View.INVISIBLE }
        issues.showPromo()
        assertEquals(View.VISIBLE, header.visibility)

        // Re-reads the container on each call because every action below replaces the fragment
        // there.
        fun screen() = activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container)

        promo.onStorytellingAction(STOpenUrlAction("purple://kiosk/feed/open"))
        idleUntil { screen() is ChannelFragment }
        promo.onStorytellingAction(STOpenArtefactAction("purple://kiosk/issue/dn-2024-03/purchase"))
        idleUntil { screen() is IssuePurchaseFragment }
        // With the MODAL_OR_PURPLE target the web URL opens in the app's WebFragment; without a
        // target it goes to an outside app, as the next step shows.
        promo.onStorytellingAction(STOpenWebUrlAction("https://example.org/offers", STOpenWebUrlAction.Target.MODAL_OR_PURPLE))
        idleUntil { screen() is WebFragment }

        // nextStartedActivity is read with no idling, so this action must start the activity
        // before it returns.
        promo.onStorytellingAction(STOpenWebUrlAction("https://example.org/offers"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/offers", browser.action to browser.dataString)
        // A file link is opened with ACTION_VIEW too, on the URL as given.
        promo.onStorytellingAction(STOpenFileAction("https://example.org/menu.pdf"))
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/menu.pdf", viewer.action to viewer.dataString)
        // Masking with and checks only the read-permission bit, so other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun aPromoWaitingOfflineForAConnectionIsNotDownloadedOnceItsScreenIsGone() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // The device goes offline before the activity is built, and the broadcast tells the app's
        // connectivity receivers.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val controller = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        val issues = controller.get().supportFragmentManager.fragments.filterIsInstance<KioskIssuesFragment>().single()
        // Waits only for the promo fragment to exist; its page cannot be downloaded offline.
        idleUntil { issues.childFragmentManager.findFragmentById(ViewIds.kiosk_header) is PromoFragment }
        // The sleep lets background threads run, and idling the main looper then runs the tasks
        // they posted.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        // The whole screen is ended while the promo still waits for a connection.
        controller.pause().stop().destroy()
        // Counts every stub request whose text contains promo-spring; the count after destruction
        // is the baseline.
        fun promoRequests() = AppStart.stub.requests().count { "promo-spring" in it }
        val before = promoRequests()

        // Restoring the network and broadcasting it is what a waiting promo download would react
        // to.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // A further wait and idle give any delayed request time to reach the stub before counting.
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idle()
        // An unchanged count means reconnecting sent no new promo request.
        assertEquals(before, promoRequests())
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
