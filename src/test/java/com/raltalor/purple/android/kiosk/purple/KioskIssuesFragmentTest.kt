package com.raltalor.purple.android.kiosk.purple

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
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

/** The kiosk's main screen, the issue list, in the kiosk activity over the stub kiosk. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class KioskIssuesFragmentTest {

    private lateinit var activity: PurpleKioskActivity

    private fun start(): KioskIssuesFragment {
        AppStart.awaitStartup(RuntimeEnvironment.getApplication() as PurpleApplication)
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        return activity.supportFragmentManager.fragments.filterIsInstance<KioskIssuesFragment>().single()
    }

    private fun texts(id: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    private fun titles() = texts(ViewIds.title)

    @Test
    fun theMainScreenListsTheKiosksIssuesWithTheirCoversAndPrices() {
        start()
        idleUntil { titles().size == 5 }
        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        idleUntil { (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(ViewIds.scaled)?.drawable != null || list.getChildAt(it).findViewById<View>(ViewIds.scaled) == null } }
        idleUntil { texts(ViewIds.button).any { it.contains("€") } }
        screenshot(activity.window.decorView, "target/kiosk-issues.png")
        println(titles().zip(texts(ViewIds.button)))
        assertEquals(listOf("Summer", "March 2024", "Spring", "February 2024", "January 2024"), titles())
    }

    @Test
    fun aFreeIssueDownloadsFromItsCardOpensInTheReaderAndIsListedAsDownloaded() {
        val fragment = start()
        idleUntil { titles().size == 5 }
        fragment.onItemSelected(null, null, 1, 1)
        idleUntil { titles().isEmpty() }
        fragment.onItemSelected(null, null, 0, 0)
        idleUntil { titles().size == 5 }

        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        val button = { (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(ViewIds.title)?.text == "Spring" }.findViewById<Button>(ViewIds.button) }
        button().performClick()
        idleUntil(20_000) { button().text.toString() == "Open" }
        button().performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == PurplePresenterActivity::class.java.name }

        fragment.onItemSelected(null, null, 1, 1)
        idleUntil { titles() == listOf("Spring") }
        val kiosk = (activity.application as PurpleApplication).kioskContext as PurpleKioskContext
        AppStart.deleteDownloads(kiosk)
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
