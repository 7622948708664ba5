package com.raltalor.purple.android.presenter

import com.raltalor.purple.android.unused
import android.app.Activity
import android.content.Intent
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageEntry
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.stub.StubServer
import io.reactivex.Completable
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The kiosk's open buttons reach the reader only for a catalog issue whose package is downloaded. */
@RunWith(RobolectricTestRunner::class)
class IssueAccessTest {

    private lateinit var stub: StubServer

    @Before
    fun startStub() {
        stub = StubServer.start()
    }

    @After
    fun stopStub() = stub.stop()

    @Test
    fun aDownloadedCatalogIssueOpensTheReaderAndOneNotDownloadedDoesNot() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        val kiosk = app.kioskContext as PurpleKioskContext
        val installed = ArrayList<ContentPackage>()
        kiosk.kioskManager.issueContentManager = Packages(installed)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        installed += ContentPackage("dn-2024-01", 1, 0, "internal", PackageInstallState.INCOMPLETE)
        assertFalse(kiosk.checkAccess("dn-2024-01").blockingGet())
        installed[0] = ContentPackage("dn-2024-01", 1, 0, "internal", PackageInstallState.COMPLETE)
        assertFalse(kiosk.checkAccess("unknown-issue").blockingGet())

        app.openIssueWithAccessCheck(activity, "dn-2024-01", null, TransitionType.FADE)
        var intent: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (intent == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            intent = shadowOf(activity).nextStartedActivity
        }
        assertEquals(PurplePresenterActivity::class.java.name, intent!!.component!!.className)
        assertEquals(listOf("dn-2024-01"), intent.getStringArrayListExtra(PurplePresenterActivity.EXTRA_ISSUE_IDS))
    }

    /** The installed packages as the content manager would list them. */
    private class Packages(private val packages: List<ContentPackage>) : IssueContentManager by unused() {
        override fun getPackageEntries() = packages.map { PackageEntry(it.id) }
        override fun getAllPackages() = packages
        override fun refreshIssueState(contentPackage: ContentPackage, issue: KioskIssue?) {}
        override fun addLocalIssue(issue: Issue, localFolder: File) = Completable.complete()
        override fun removeIssue(issue: KioskIssue?, silent: Boolean) = Completable.complete()
        override fun deleteIssue(issue: KioskIssue) = Completable.complete()
    }
}
