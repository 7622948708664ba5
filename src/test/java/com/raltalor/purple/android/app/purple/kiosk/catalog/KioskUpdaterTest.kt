/*
 * Runs KioskUpdater end to end. A StubServer serves a per-test copy of the stub data, Retrofit
 * fetches the kiosk JSON from it, and the catalog synchronizer writes it into an in-memory
 * KioskDatabase that the tests read back through CatalogRepository. Sync states are observed on
 * KioskManagerImpl, kiosk snapshots handed to purchases are recorded by a proxy, and the issue
 * content manager records which issues it is asked to remove. Tests cover a first sync, a second
 * sync after editing kiosk.json in place, a failing database write and a failing request.
 */
package com.raltalor.purple.android.app.purple.kiosk.catalog

import com.raltalor.purple.android.unused
import android.app.Application
import androidx.room.Room
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl
import com.raltalor.purple.android.catalog.db.KioskDatabase
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageEntry
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.internal.persistence.PersistentDataServiceImpl
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.CatalogSynchronizer
import com.raltalor.purple.android.kiosk.purple.KioskSyncState
import com.raltalor.purple.android.kiosk.purple.KioskSynchronizationException
import com.raltalor.purple.android.kiosk.purple.api.KioskAPI
import com.raltalor.purple.android.kiosk.purple.database.CatalogRepository
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.stub.StubServer
import io.reactivex.Completable
import java.io.File
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KioskUpdaterTest {

    /**
     * Gives each test its own folder, deleted afterwards, so edits made by one test never reach
     * another.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var stub: StubServer
    private lateinit var kioskFile: File
    private lateinit var database: KioskDatabase
    private lateinit var repository: CatalogRepository
    private lateinit var manager: KioskManagerImpl
    private lateinit var updater: KioskUpdater
    /**
     * Ids passed to removeIssue, in call order; the second-sync test compares them as a set.
     */
    private val removed = mutableListOf<String>()
    /**
     * Every Kiosk passed to updateFromSnapshot.
     */
    private val purchaseSnapshots = mutableListOf<Kiosk>()

    @Before
    fun setUp() {
        // Copies the stub data into the temporary folder, so the server serves files the tests can
        // rewrite between syncs.
        val data = tmp.newFolder("data")
        File("stubs/data").copyRecursively(data)
        kioskFile = File(data, "kiosk/kiosk.json")
        stub = StubServer.start(StubServer.DEFAULT_PORT, data.toPath())
        database = Room.inMemoryDatabaseBuilder(app, KioskDatabase::class.java).build()
        repository = CatalogRepository(database)
        manager = KioskManagerImpl(app, AppConfigurationManager(app))
        // Overrides only the members listed; all others go to the delegate. removeIssue records
        // the id when its Completable is subscribed, not when it is created, so a removal nobody
        // subscribes to is not counted.
        val contents = object : IssueContentManager by unused<IssueContentManager>() {
            override fun getPackageEntries() = emptyList<PackageEntry>()
            override fun getAllPackages() = emptyList<ContentPackage>()
            override fun refreshIssueState(contentPackage: ContentPackage, issue: KioskIssue?) {}
            override fun addLocalIssue(issue: Issue, localFolder: File) = Completable.complete()
            override fun removeIssue(issue: KioskIssue?, silent: Boolean) =
                Completable.fromAction { removed += issue!!.id }
            override fun deleteIssue(issue: KioskIssue) = Completable.complete()
        }
        // The same content object is set on the manager and passed to the updater, so removals
        // through either end up in one list.
        manager.issueContentManager = contents
        // Requests go to the configuration's base URL, which has to reach the server started above
        // for the syncs to succeed.
        val api = Retrofit.Builder().baseUrl(AppConfigurationManager(app).getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create()).build().create(KioskAPI::class.java)
        updater = KioskUpdater(
            app, manager, api, recordingPurchases(), contents,
            PersistentDataServiceImpl(app.resources, app.getSharedPreferences("kiosk_test", 0)),
            CatalogSynchronizer(repository), repository
        )
    }

    /** Records the kiosks handed to the purchases (which have more members than the sync calls). */
    private fun recordingPurchases() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(KioskPurchasesManager::class.java)) { _, method, args ->
        if (method.name == "updateFromSnapshot") purchaseSnapshots += args[0] as Kiosk
        null
    } as KioskPurchasesManager

    /**
     * Stops this test's server and closes its database; unlike the other test classes, this one
     * starts a server per test.
     */
    @After
    fun tearDown() {
        stub.stop()
        database.close()
    }

    private fun catalog() = repository.catalog.blockingGet()

    /**
     * single fails if no issue, or more than one issue, across the publications has the id.
     */
    private fun Kiosk.issue(id: String) = publications.flatMap { it.issues }.single { it.id == id }

    @Test
    fun syncStoresTheStubKioskAndTheCatalogReturnsIt() {
        // Subscribes before the update so every emitted state is recorded, from InProgress to a
        // Success that reports a kiosk as available.
        val states = manager.observeSyncState().test()

        updater.update()

        assertTrue((states.values().last() as KioskSyncState.Success).kioskAvailable)
        assertEquals(KioskSyncState.InProgress, states.values().first())
        // One sync hands exactly one snapshot to purchases.
        assertEquals(1, purchaseSnapshots.size)
        val kiosk = catalog()
        assertEquals(setOf("daily-news", "city-guide"), kiosk.publications.map { it.id }.toSet())
        val news = kiosk.publications.single { it.id == "daily-news" }
        assertEquals(setOf("dn-2024-03", "dn-2024-02", "dn-2024-01"), news.issues.map { it.id }.toSet())
        assertEquals(listOf("dn-monthly", "dn-yearly"), news.subscriptions.map { it.id }.sorted())
        assertEquals("P1M", news.subscriptions.single { it.id == "dn-monthly" }.properties.single().value)
        assertEquals("#5a2d82", news.properties.single().value)
        assertEquals("daily-news", news.tocSettings.publicationId)
        // The March issue shows each part the sync stores: version, release time, product id, the
        // link back to its publication, metadata, thumbnails, bundles, assets, and a preview issue
        // that links back to it. February has no preview.
        val march = kiosk.issue("dn-2024-03")
        assertEquals(2, march.version)
        assertEquals(1709251200000, march.releaseTime)
        assertEquals("com.raltalor.demo.dailynews.2024_03", march.productId)
        assertEquals(news, march.publication)
        assertEquals("Spring is coming", march.metadata.properties["description"])
        assertEquals("http://127.0.0.1:8089/thumbnails/dn-2024-03.jpg", march.thumbnails.single().url)
        assertEquals(listOf("dn-2024-03-main"), march.contentBundles.map { it.id })
        assertEquals(listOf("dn-2024-03-audio"), march.assets.map { it.id })
        assertEquals(listOf("dn-2024-03-preview-main"), march.previewIssue.contentBundles.map { it.id })
        assertEquals(march, march.previewIssue.issue)
        assertEquals(null, kiosk.issue("dn-2024-02").previewIssue)
        assertEquals(listOf("promo-spring-main"), kiosk.promoContent.contentBundles.map { it.id })
        assertEquals(listOf("news", "travel"), kiosk.categories.map { it.id }.sorted())
        val newsCategory = kiosk.categories.single { it.id == "news" }
        assertEquals(listOf("news-local", "news-world"), newsCategory.children.map { it.id }.sorted())
        assertEquals("newspaper", newsCategory.properties.single().value)
        assertEquals("March 2024 (preview)", repository.getPreviewIssue("dn-2024-03-preview").blockingGet().name)
        // A first sync into an empty database removes no content.
        assertTrue(removed.isEmpty())
    }

    @Test
    fun aSecondSyncUpdatesAddsAndDeletesAndRemovesTheDeletedContent() {
        updater.update()
        // Edits the served kiosk.json directly. March gets version 3, a new name and a version 2
        // preview with a renamed bundle, and the third issue is dropped. A copy of the then-second
        // issue becomes April with its own ids, and the second publication and the promo content
        // are removed.
        val json = JsonParser.parseString(kioskFile.readText()).asJsonObject
        val publications = json.getAsJsonArray("publications")
        val news = publications[0].asJsonObject
        val issues = news.getAsJsonArray("issues")
        val march = issues[0].asJsonObject
        march.addProperty("version", 3)
        march.addProperty("name", "March 2024, corrected")
        val preview = march.getAsJsonObject("previewIssue")
        preview.addProperty("version", 2)
        preview.getAsJsonArray("contentBundles")[0].asJsonObject.addProperty("id", "dn-2024-03-preview-v2")
        issues.remove(2)
        val april = issues[1].deepCopy().asJsonObject
        april.addProperty("id", "dn-2024-04")
        april.getAsJsonArray("contentBundles")[0].asJsonObject.addProperty("id", "dn-2024-04-main")
        issues.add(april)
        publications.remove(1)
        json.remove("promoContent")
        kioskFile.writeText(json.toString())

        // The second sync runs against the catalog stored by the first.
        updater.update()

        val kiosk = catalog()
        assertEquals(listOf("daily-news"), kiosk.publications.map { it.id })
        assertEquals(setOf("dn-2024-03", "dn-2024-02", "dn-2024-04"), kiosk.publications[0].issues.map { it.id }.toSet())
        val updated = kiosk.issue("dn-2024-03")
        assertEquals(3, updated.version)
        assertEquals("March 2024, corrected", updated.name)
        assertEquals(2, updated.previewIssue.version)
        assertEquals(listOf("dn-2024-03-preview-v2"), updated.previewIssue.contentBundles.map { it.id })
        assertEquals(listOf("dn-2024-04-main"), kiosk.issue("dn-2024-04").contentBundles.map { it.id })
        assertEquals(null, kiosk.promoContent)
        // Issues of the removed publication are gone from the database as well.
        assertTrue(repository.getIssue("cg-summer").isEmpty.blockingGet())
        // The removed ids are the dropped issue, both issues of the removed publication and the
        // promo content, so entries deleted from the catalog also have their content removed.
        // Comparing as a set leaves the order of removals open.
        assertEquals(
            setOf("promo-spring", "dn-2024-01", "cg-summer", "cg-spring"),
            removed.toSet()
        )
    }

    @Test
    fun aSyncWhoseDatabaseWriteFailsEndsInAnErrorNotAResult() {
        // Syncs once to get a valid stored catalog, then feeds a copy with a duplicated category
        // straight to new synchronizers, without the updater.
        updater.update()
        val stored = catalog()
        // A category listed twice: its second row clashes with the first.
        val kiosk = Kiosk(stored.publications, stored.categories + stored.categories[0], stored.promoContent)

        // The observable form ends in a KioskSynchronizationException with no value emitted, while
        // synchronize throws instead.
        CatalogSynchronizer(repository).syncObservable(kiosk).test()
            .assertNoValues().assertError(KioskSynchronizationException::class.java)
        assertThrows(RuntimeException::class.java) { CatalogSynchronizer(repository).synchronize(kiosk) }
    }

    @Test
    fun aFailingKioskRequestReportsTheErrorAndKeepsTheStoredKiosk() {
        // After one good sync the kiosk file is deleted, so the second request gets a 404 from the
        // server.
        updater.update()
        kioskFile.delete()

        updater.update()

        // blockingFirst returns the Failure set by the second update, so the state stream hands
        // its latest state to a new subscriber. kioskAvailable stays true, and the catalog keeps
        // both publications from the first sync.
        val failure = manager.observeSyncState().blockingFirst() as KioskSyncState.Failure
        assertTrue(failure.exception.message!!.contains("404"))
        assertTrue(failure.kioskAvailable)
        assertEquals(2, catalog().publications.size)
    }
}
