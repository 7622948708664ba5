package com.raltalor.purple.android.kiosk.purple

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.kiosk.purple.purchases.IssuePurchaseFragment
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import io.reactivex.Completable
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The kiosk's issue dialogs over the stub's kiosk: delete asks first, then deletes the issue's download. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IssueDialogsTest {

    @Test
    fun deleteAsksThenDeletes() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val kiosk = app.kioskContext as PurpleKioskContext
        val deleted = mutableListOf<String>()
        val downloads = kiosk.kioskManager.issueContentManager
        kiosk.kioskManager.issueContentManager = object : IssueContentManager by downloads {
            override fun removeIssue(issue: KioskIssue?, silent: Boolean): Completable =
                Completable.fromAction { deleted += issue!!.id }
        }
        Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        val issue = kiosk.kioskManager.getIssue("dn-2024-03").blockingGet()

        kiosk.showFragment(DeleteIssueDialogFragment.newInstance(issue))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete the downloaded content of ${issue.name}?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        AppStart.screenshot(dialog.window!!.decorView, "target/delete-issue-dialog.png")

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val deadline = System.currentTimeMillis() + 5_000
        while (deleted.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf("dn-2024-03"), deleted)
    }


    @Test
    fun openingAnUnpaidIssueAsksToBuyItAndLeadsToItsPurchaseScreen() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val kiosk = app.kioskContext as PurpleKioskContext
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        val issue = kiosk.kioskManager.getIssue("dn-2024-03").blockingGet()

        kiosk.showFragment(IssueOpenDialog.newInstance(issue))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppStart.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == "This issue has to be bought before it can be read." }
        val purchaseDialog = ShadowDialog.getLatestDialog() as AlertDialog
        AppStart.screenshot(purchaseDialog.window!!.decorView, "target/purchase-dialog.png")

        purchaseDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.idleUntil { activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) is IssuePurchaseFragment }
        assertEquals("dn-2024-03", activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container)!!.requireArguments().getString("issue_id"))
    }


    @Test
    fun aBuyFromThePurchaseDialogThroughTheStoreStandInEndsUnpaidAndTheKioskSaysSo() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val kiosk = app.kioskContext as PurpleKioskContext
        Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        val issue = kiosk.kioskManager.getIssue("dn-2024-03").blockingGet()

        kiosk.showFragment(PurchaseDialog.newInstance(issue, true, true))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast())
        assertFalse(kiosk.purchaseManager.isEntitlementValid(issue))
    }


    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
