/*
 * Exercises the kiosk's issue dialogs end to end in PurpleKioskActivity under Robolectric, against
 * one stub server that AppStart starts for the whole class. Each test waits for app startup, then
 * drives cards, dialogs and buttons. It uses AppStart.idleUntil to wait for asynchronous UI or
 * download state instead of asserting at once. Dialogs are read through
 * ShadowDialog.getLatestDialog, so each test first waits until the newest AlertDialog is showing.
 * Tests that put content on the device remove it in a finally block with AppStart.deleteDownloads,
 * so a failing assertion does not leave packages behind for other tests.
 */
package com.raltalor.purple.android.kiosk.purple

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.content.ContentPackageState
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseType
import com.raltalor.purple.android.kiosk.purple.purchases.IssuePurchaseFragment
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The kiosk's issue dialogs over the stub's kiosk: delete asks first, then deletes the issue's download; update or open. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IssueDialogsTest {

    /**
     * Set in start once startup has finished; gives the tests access to billing, downloads,
     * repositories and fragment display.
     */
    private lateinit var kiosk: PurpleKioskContext

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        // The kiosk context and its managers are read only after startup completes.
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun aDownloadedIssuesCardAsksThenDeletesItsDownload() {
        // Spring's content must be on the device first, because only then does its card offer the
        // delete action.
        AppStart.download(kiosk, "cg-spring")
        try {
            val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
            // The card and button are looked up afresh on every call, because a view fetched once
            // could be replaced as the list rebinds.
            val delete = { AppStart.card(activity, "Spring")?.findViewById<Button>(ViewIds.secondary_button) }
            // Waits until the secondary button is both shown and labelled for deletion before
            // tapping it.
            AppStart.idleUntil { delete()?.let { it.isShown && it.text.toString() == "Delete issue" } == true }

            delete()!!.performClick()
            // The confirmation dialog opens asynchronously after the tap, so the test polls until
            // it is showing.
            AppStart.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Delete the downloaded content of Spring?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Writes an image of the dialog under target for inspection; it asserts nothing.
            AppStart.screenshot(dialog.window!!.decorView, "target/delete-issue-dialog.png")

            // Confirming the delete turns the card's main button back to Download and removes
            // cg-spring from the content manager's packages.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppStart.idleUntil { AppStart.card(activity, "Spring")?.findViewById<Button>(ViewIds.button)?.text?.toString() == "Download" }
            assertTrue(kiosk.getIssueContentManager().getAllPackages().none { it.id == "cg-spring" })
        } finally {
            // Runs even when an assertion fails, so no downloaded issue leaks into the next test.
            AppStart.deleteDownloads(kiosk)
        }
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun aBoughtIssueWithAPendingUpdateGoesToItsScreenWhereTheUpdateDialogOpensIt() {
        // Registers a store purchase for March's product id as a single purchase; loadKiosk must
        // run afterwards so that the kiosk reads it and treats the issue as bought.
        kiosk.billingManager.addTestPurchase("com.raltalor.demo.dailynews.2024_03", PurchaseType.SINGLE_PURCHASE)
        kiosk.loadKiosk()  // the purchases take in the store's purchase
        // Version 1 of March 2024 is on the device; the kiosk has version 2.
        val older = kiosk.catalogRepository.getIssue("dn-2024-03").blockingGet()!!.apply { version = 1 }
        // Installs the issue from the packages folder without a download; blockingAwait makes sure
        // it is in place before the activity starts.
        kiosk.getIssueContentManager().addLocalIssue(older, File("stubs/data/packages")).blockingAwait()
        try {
            val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
            val card = { AppStart.card(activity, "March 2024") }
            AppStart.idleUntil { card()?.findViewById<TextView>(ViewIds.badge)?.let { it.isShown && it.text.toString() == "Update" } == true }

            // For a bought issue with an update, the main button goes to IssueDetailFragment, and
            // the update dialog opens over it.
            card()!!.findViewById<Button>(ViewIds.button).performClick()
            AppStart.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            assertTrue(activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) is IssueDetailFragment)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("A newer version of this issue is available. Update it now or open the version on your device?",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

            // The negative button opens the copy already on the device: the reader is started with
            // only this issue's id.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            AppStart.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val reader = shadowOf(activity).nextStartedActivity
            assertEquals(PurplePresenterActivity::class.java.name, reader.component!!.className)
            assertEquals(listOf("dn-2024-03"), reader.getStringArrayListExtra(PurplePresenterActivity.EXTRA_ISSUE_IDS))
        } finally {
            AppStart.deleteDownloads(kiosk)
        }
    }

    @Test
    fun theUpdateDialogsUpdateDownloadsTheKiosksNewerVersionInPlaceOfTheOneOnTheDevice() {
        // Starts the kiosk activity so the dialog shown below has an activity to attach to.
        Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        // Version 1 of Spring is on the device; the kiosk has version 3.
        val older = kiosk.catalogRepository.getIssue("cg-spring").blockingGet()!!.apply { version = 1 }
        // The same content manager is queried at the end to check which versions remain.
        val downloads = kiosk.getIssueContentManager()
        downloads.addLocalIssue(older, File("stubs/data/packages")).blockingAwait()
        try {
            // The dialog gets the kiosk manager's issue, which carries the newer version that the
            // update should fetch.
            kiosk.showFragment(IssueOpenDialog.newInstance(kiosk.kioskManager.getIssue("cg-spring").blockingGet()))
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The update is a real download from the stub, so this waits up to 20 seconds for
            // version 3 to be installed.
            AppStart.idleUntil(20_000) { kiosk.contentManagerProvider.get().getPackageState("cg-spring", 3) == ContentPackageState.Installed }
            // The stub's request log shows that version 3 of the main bundle was requested.
            assertTrue(AppStart.stub.requests().any { it.startsWith("GET /packages/purple-demo/cg-spring-main/3") })
            // Only one cg-spring package remains, at version 3, so the update replaced version 1
            // instead of installing next to it.
            assertEquals(listOf(3), downloads.getAllPackages().filter { it.id == "cg-spring" }.map { it.version })
        } finally {
            AppStart.deleteDownloads(kiosk)
        }
    }

    @Test
    fun openingAnUnpaidIssueAsksToBuyItAndLeadsToItsPurchaseScreen() {
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // No purchase is added in this test, so the dialog below treats March as unpaid.
        val issue = kiosk.kioskManager.getIssue("dn-2024-03").blockingGet()

        // Opens the dialog directly through showFragment; idling the main looper lets it show
        // before the button is pressed.
        kiosk.showFragment(IssueOpenDialog.newInstance(issue))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Pressing the negative button on an unpaid issue leads to a second dialog asking to buy
        // it, identified here by its message.
        AppStart.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == "This issue has to be bought before it can be read." }
        val purchaseDialog = ShadowDialog.getLatestDialog() as AlertDialog
        AppStart.screenshot(purchaseDialog.window!!.decorView, "target/purchase-dialog.png")

        // Accepting goes to IssuePurchaseFragment, which receives the issue's id in its issue_id
        // argument.
        purchaseDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.idleUntil { activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) is IssuePurchaseFragment }
        assertEquals("dn-2024-03", activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container)!!.requireArguments().getString("issue_id"))
    }

    @Test
    fun aBuyFromThePurchaseDialogThroughTheStoreStandInEndsUnpaidAndTheKioskSaysSo() {
        Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        val issue = kiosk.kioskManager.getIssue("dn-2024-03").blockingGet()

        // Shows the purchase dialog directly, without going through the open dialog first.
        kiosk.showFragment(PurchaseDialog.newInstance(issue, true, true))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The store purchase does not complete in the test setup: the kiosk shows a failure toast
        // and the entitlement stays invalid.
        AppStart.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast())
        assertFalse(kiosk.purchaseManager.isEntitlementValid(issue))
    }

    companion object {
        /**
         * Starts one stub before all tests in the class and stops it after all of them.
         */
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
