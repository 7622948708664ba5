/*
 * Syncs the kiosk described by stubs/data/kiosk/kiosk.json into an in-memory Room catalog. It then
 * downloads one issue through ContentManagerImpl, with KioskPackageUrlResolver as its URL
 * provider, and checks where each package URL points. The resolver's IssueContentUrlBuilder
 * records every issue it is asked to build a URL for and returns the URL unchanged, so the test
 * can compare which issues went through it. The database and server are created per test instance
 * and closed in tearDown.
 */
package com.raltalor.purple.android.kiosk.purple

import android.app.Application
import android.net.Uri
import androidx.room.Room
import com.google.gson.Gson
import com.raltalor.purple.android.app.purple.issue.PackageIssuesKt
import com.raltalor.purple.android.catalog.db.KioskDatabase
import com.raltalor.purple.android.content.ContentPackageState
import com.raltalor.purple.android.content.manager.ContentManagerImpl
import com.raltalor.purple.android.kiosk.purple.database.CatalogRepository
import com.raltalor.purple.android.kiosk.purple.model.KioskConverter
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.network.KioskResponse
import com.raltalor.purple.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Package URLs of the synced kiosk's items, and an issue downloaded through them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KioskPackageUrlResolverTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val stub = StubServer.start()
    /**
     * Main-thread queries are allowed because the test reads the repository with blocking calls on
     * the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(app, KioskDatabase::class.java).allowMainThreadQueries().build()
    private val repository = CatalogRepository(database)
    private val requestedIssues = mutableListOf<String>()
    /**
     * Parses the given URL as is, so the resolver's output can be asserted verbatim; the side
     * effect records the issue id on every call, duplicates included.
     */
    private val resolver = KioskPackageUrlResolver(repository, KioskConfigurationManager(app.resources), object : IssueContentUrlBuilder {
        override fun buildUrl(issue: KioskIssue, url: String): Uri = Uri.parse(url).also { requestedIssues += issue.id }
    })

    init {
        // The {base} placeholder is replaced with the local server's address, so the package URLs
        // in the synced catalog point at that server.
        val json = File("stubs/data/kiosk/kiosk.json").readText().replace("{base}", "http://127.0.0.1:${StubServer.DEFAULT_PORT}/")
        val kiosk = KioskConverter.toKiosk(Gson().fromJson(json, KioskResponse::class.java))
        // Called before syncing, so the kiosk handed to CatalogSynchronizer already has its
        // relations set.
        ArticleBundleFactory.setForeignKeyRelations(kiosk)
        // blockingSubscribe makes the constructor wait until the catalog is written, so each test
        // starts with the synced data.
        CatalogSynchronizer(repository).syncObservable(kiosk).blockingSubscribe()
    }

    @After
    fun tearDown() {
        stub.stop()
        database.close()
    }

    @Test
    fun issuePackagesComeFromPackagesAndThePromoFromPromo() {
        val issue = repository.getIssue("dn-2024-01").blockingGet()
        val promo = repository.promoContents.blockingGet().get()
        val manager = ContentManagerImpl(app)
        manager.setUrlProvider(resolver)
        val storage = manager.getDefaultStorage().blockingGet()

        // blockingAwait returns once the package is added, but completion of the install is
        // detected by polling the package state below.
        manager.addPackage(storage, PackageIssuesKt.toContentPackage(issue, storage.id), PackageIssuesKt.getPackageBundles(issue))
            .blockingAwait()

        // Polls version 1 of the package for up to twenty seconds; on timeout the loop just ends
        // and the assertion reports the last state.
        val deadline = System.currentTimeMillis() + 20_000
        while (manager.getPackageState("dn-2024-01", 1) != ContentPackageState.Installed && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(ContentPackageState.Installed, manager.getPackageState("dn-2024-01", 1))
        assertEquals(6, manager.getFiles("dn-2024-01", 1).size)
        // The promo is only resolved, not downloaded; its URL comes from the promo path rather
        // than the packages path.
        assertEquals(
            "http://127.0.0.1:8089/promo/purple-demo/promo-spring-main/1",
            resolver.resolve(PackageIssuesKt.getPackageBundles(promo).single()).toString()
        )
        // distinct() drops repeated builds for the same issue, so only which issues passed through
        // the builder, in first-seen order, is checked.
        assertEquals(listOf("dn-2024-01", "promo-spring"), requestedIssues.distinct())
        // Confirms the issue's package was actually fetched from the server's packages path.
        assertEquals(true, stub.requests().contains("GET /packages/purple-demo/dn-2024-01-main/1"))
    }
}
