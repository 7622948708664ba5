package com.raltalor.purple.android.kiosk.purple

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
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

    private fun titles(): List<String> {
        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(ViewIds.issue_title)?.text?.toString() }
    }

    @Test
    fun theMainScreenListsTheKiosksIssuesWithTheirCovers() {
        start()
        idleUntil { titles().size == 5 }
        val list = activity.findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        idleUntil { (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(ViewIds.issue_cover)?.drawable != null || list.getChildAt(it).findViewById<View>(ViewIds.issue_cover) == null } }
        screenshot(activity.window.decorView, "target/kiosk-issues.png")
        assertEquals(listOf("Summer", "March 2024", "Spring", "February 2024", "January 2024"), titles())
    }

    @Test
    fun theDownloadedFilterListsNothingBeforeADownload() {
        val fragment = start()
        idleUntil { titles().size == 5 }
        fragment.onItemSelected(null, null, 1, 1)
        idleUntil { titles().isEmpty() }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
