/*
 * Checks GraphQlIssueRepository's issue lookups against a stub server that answers the catalog's
 * GraphQL endpoint, with an in-memory Room database behind GraphQlCatalogRepository. setUp builds
 * a fresh stub, database and pair of repositories for each test, and tearDown closes the database
 * and then stops the stub. The find and fetch calls go to the API, while the load calls are
 * checked against what those earlier calls left in the database. Results are read synchronously
 * with blockingGet, and a null result means no match.
 */
package com.raltalor.purple.android.kiosk.purple

import android.app.Application
import androidx.room.Room
import com.apollographql.apollo.ApolloClient
import com.raltalor.purple.android.catalog.db.catalog.CatalogDatabase
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPreviewIssue
import com.raltalor.purple.android.catalog.graphql.GraphQlCatalogRepository
import com.raltalor.purple.stub.StubServer
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Issue lookups of the GraphQL catalog kiosk against the stub's catalog API. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GraphQlIssueRepositoryTest {

    private lateinit var stub: StubServer
    private lateinit var database: CatalogDatabase
    private lateinit var catalog: GraphQlCatalogRepository
    private lateinit var issues: GraphQlIssueRepository

    @Before
    fun setUp() {
        // The data directory is resolved against the working directory, so the test must run from
        // the module root.
        stub = StubServer.start(PORT, Paths.get("stubs", "data"))
        val app = RuntimeEnvironment.getApplication()
        // Room rejects queries on the main thread unless allowed, and Robolectric runs the test
        // and its blockingGet calls on that thread.
        database = Room.inMemoryDatabaseBuilder(app, CatalogDatabase::class.java).allowMainThreadQueries().build()
        // The Apollo URL must carry the same PORT the stub was started on.
        val apollo = ApolloClient.builder().serverUrl("http://127.0.0.1:$PORT/graphql").build()
        // The issue repository wraps the catalog repository, so both read and write the same
        // in-memory DAO.
        catalog = GraphQlCatalogRepository(apollo, database.catalogIssueDao())
        issues = GraphQlIssueRepository(catalog)
    }

    @After
    fun tearDown() {
        // Closing the in-memory database drops its contents, so every test starts with an empty
        // local catalog.
        database.close()
        stub.stop()
    }

    @Test
    fun findsIssuesByAliasAndExternalIdAtTheCatalogApiAndKeepsThem() {
        // The cast fails unless the alias resolves to a full CatalogIssue rather than a preview;
        // the following asserts check that bundles, assets, metadata, the lock flag and the nested
        // preview all survive the mapping.
        val march = issues.findIssueByAlias("march-2024").blockingGet() as CatalogIssue
        assertEquals("dn-2024-03", march.id)
        assertEquals(listOf("dn-2024-03-main"), march.contentBundles.map { it.id })
        assertEquals(listOf("dn-2024-03-audio"), march.assets.map { it.id })
        assertEquals("Spring is coming", march.metadata.properties["description"])
        assertTrue(march.isLocked)
        assertEquals("dn-2024-03-preview", march.previewIssue!!.id)

        // An alias the API does not know completes with null rather than an error.
        assertEquals("cg-summer", issues.findIssueByExternalId("CG-SUMMER").blockingGet()!!.id)
        assertNull(issues.findIssueByAlias("no-such-issue").blockingGet())

        // Both are kept in the local catalog now.
        assertEquals("dn-2024-03", issues.loadIssueByAlias("march-2024").blockingGet()!!.id)
        assertEquals("cg-summer", issues.loadIssueByExternalId("CG-SUMMER").blockingGet()!!.id)
        // January was never looked up remotely in this test, so the fresh database holds nothing
        // for it.
        assertNull(issues.loadIssueByAlias("january-2024").blockingGet())
    }

    @Test
    fun fetchIssueByIdFallsBackToThePreviewIssueAtTheCatalogApi() {
        // An id naming a preview issue comes back as a CatalogPreviewIssue whose parentIssueId
        // points to the full issue.
        val preview = issues.fetchIssueById("dn-2024-03-preview").blockingGet() as CatalogPreviewIssue
        assertEquals(listOf("dn-2024-03-preview-main"), preview.contentBundles.map { it.id })
        assertEquals("dn-2024-03", preview.parentIssueId)
        // The full March issue's id gives null from fetchIssueById, even though the alias lookup
        // returns that issue.
        assertNull(issues.fetchIssueById("dn-2024-03").blockingGet())
    }

    @Test
    fun loadIssuesByIdsGivesTheRequestedPreviewsAndTheAvailableIssuesWithContent() {
        // blockingFirst takes only the first emission of the issue stream, which is enough to
        // store the catalog before the local load below.
        catalog.getIssues().blockingFirst()

        val loaded = issues.loadIssuesByIds(listOf("dn-2024-03-preview", "dn-2024-01", "unknown")).blockingGet()

        // The unknown id is dropped rather than failing the load; a set is compared because the
        // order is not asserted.
        assertEquals(setOf("dn-2024-03-preview", "dn-2024-01"), loaded.map { it.id }.toSet())
        assertTrue(loaded.first { it.id == "dn-2024-03-preview" } is CatalogPreviewIssue)
    }

    private companion object {
        /** A port of its own, so that it does not meet the app's stub server of another test. */
        const val PORT = 8097
    }
}
