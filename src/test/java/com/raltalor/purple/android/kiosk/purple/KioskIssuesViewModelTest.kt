/*
 * Checks the kiosk issues view model against the kiosk that the started application loads from the
 * server run by AppStart. It builds the view model from the PurpleKioskContext's repositories and
 * managers and waits on the main looper until the issues state is published. It then feeds the
 * filter list into IssueFilterAdapter to read the drop-down labels, and selects the second filter.
 * The server starts once before the class's tests and stops after them, and awaitStartup must
 * return before the kiosk context is read.
 */
package com.raltalor.purple.android.kiosk.purple

import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The issue list's state over the stub's kiosk: every issue newest first, the filters with their
 * spinner labels, and the downloaded filter (nothing downloaded yet).
 */
@RunWith(RobolectricTestRunner::class)
class KioskIssuesViewModelTest {

    @Test
    fun issuesAndFilters() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val kiosk = app.kioskContext as PurpleKioskContext
        val viewModel = KioskIssuesViewModel(
            kiosk.storeRepository, kiosk.catalogRepository, kiosk.kioskManager,
            kiosk.kioskManager.issueContentManager, KioskConfigurationManager(app.resources)
        )
        // The state is filled asynchronously, so the main looper is drained until a value appears;
        // the later !! reads rely on it.
        awaitMain { viewModel.getIssuesState().value != null }
        assertEquals(listOf("cg-summer", "dn-2024-03", "cg-spring", "dn-2024-02", "dn-2024-01"),
            viewModel.getIssuesState().value!!.issues.map { it.id })

        val adapter = IssueFilterAdapter(app)
        adapter.setItems(viewModel.getFilterState().value!!.filters)
        // Each label is read from the drop-down view built for its position, with a fresh
        // FrameLayout as parent and no recycled view.
        val labels = (0 until adapter.count).map {
            adapter.getDropDownView(it, null, FrameLayout(app)).findViewById<TextView>(ViewIds.spinner_text).text.toString()
        }
        assertEquals(listOf("All issues", "Downloaded", "News", "Travel"), labels)

        // Index 1 is the adapter's second item, which the label check above shows is the
        // Downloaded filter.
        viewModel.selectFilter(adapter.getItem(1))
        assertEquals(IssueFilter.Downloaded, viewModel.getIssuesState().value!!.filter)
        assertEquals(emptyList<Any>(), viewModel.getIssuesState().value!!.issues)
    }

    /**
     * Polls for up to ten seconds, idling the main looper between checks. It returns quietly on
     * timeout, so a missed condition shows up as a failing assertion or a null dereference
     * afterwards.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
