/*
 * Starts the whole app with the system property that selects the GraphQL catalog kiosk, and tests
 * it against the stub server's catalog API. The stub server is started once in the companion
 * object before the application is built and stopped after all tests. Tests work either through
 * real activities, driving the main looper with polling helpers until views show the expected
 * text, or by building catalog services directly from the kiosk context's parts with test doubles
 * swapped in. They cover listing and lookup, access checks, lifecycle reloads, downloading and
 * reading a free issue, purchase failures, cleanup of locked downloads, and the receipt parameters
 * on package URLs.
 */
package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.unused
import android.app.Activity
import android.view.View
import android.widget.Button
import com.github.michaelbull.result.Ok
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.app.config.ReleaseMode
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.PackageEntry
import com.raltalor.purple.android.core.KioskTrackingService
import com.raltalor.purple.android.core.purchases.SubscriptionCode
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseType
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.purchases.CatalogPurchasesManager
import com.raltalor.purple.android.kioskapi.tracking.action.TrackingAction
import com.raltalor.purple.android.kioskapi.tracking.event.TrackingEvent
import com.raltalor.purple.android.kioskapi.tracking.item.TrackingItem
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder
import com.raltalor.purple.android.internal.persistence.PersistentDataServiceImpl
import com.raltalor.purple.android.services.purchases.KioskPurchasesManager
import com.raltalor.purple.stub.StubServer
import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

/** The app configured for the GraphQL catalog kiosk, against the stub's catalog API. */
@RunWith(RobolectricTestRunner::class)
class CatalogKioskTest {

    private lateinit var app: PurpleApplication
    private lateinit var kiosk: PurpleKioskContext

    @Before
    fun startApp() {
        app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        // The cast holds only because the kiosk property was set before the application was
        // created.
        kiosk = app.kioskContext as PurpleKioskContext
    }

    @Test
    fun theKioskListsTheStubsIssuesAndFindsThemByAliasAndExternalId() {
        val catalog = kiosk.graphQlCatalogRepository!!
        // The catalog loads in the background, so each test first waits until a known issue can be
        // found.
        awaitTrue { catalog.issueById("cg-spring").blockingGet() != null }
        // The issue list: its header row and one card for each of the catalog's five issues.
        val list = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
            .findViewById<RecyclerView>(ViewIds.issues_recycler_view)
        // Six items: the header row plus one card for each of the five issues.
        AppStart.idleUntil { list.adapter?.itemCount == 6 }

        val issues = kiosk.downloadableIssueService
        assertTrue(issues is GraphQlIssueRepository)
        // Lookups by alias and by external id both resolve to the catalog's own issue ids, and the
        // catalog must have been fetched with a GraphQL POST carrying the app id.
        assertEquals("dn-2024-03", issues.loadIssueByAlias("march-2024").blockingGet()!!.id)
        assertEquals("cg-summer", issues.loadIssueByExternalId("CG-SUMMER").blockingGet()!!.id)
        assertTrue(stub.requests().any { it.startsWith("POST /graphql?appId=purple-demo") })
    }

    @Test
    fun aFreeCatalogIssueOpensAndOneTheUserDoesNotHoldDoesNot() {
        awaitTrue { kiosk.downloadableIssueService.fetchIssueById("cg-spring").blockingGet() != null }
        // The free issue is accessible; the paid one is not, since no purchase is held.
        assertTrue(kiosk.checkAccess("cg-spring").blockingGet())
        assertFalse(kiosk.checkAccess("dn-2024-03").blockingGet())
    }

    /** The process lifecycle: an activity's pause and resume in the foreground is no move; a return from the background is one. */
    @Test
    fun aMoveToTheForegroundReloadsTheCatalogAndCountsOneRatingSession() {
        // Android creates the manifest's providers as the app starts, Robolectric does not: the
        // startup provider starts the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The main looper is run once after setup so that the first start's work finishes before
        // the session counter is read.
        val screen = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val rating = app.getSharedPreferences("softbookmarks", Context.MODE_PRIVATE)
        val sessions = rating.getInt("RATING_PREF_SESSIONS", 0)
        fun catalogRequests() = stub.requests().count { it.startsWith("POST /graphql") }

        // A pause and resume without a stop stays in the foreground, so the rating session count
        // must not change.
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(sessions, rating.getInt("RATING_PREF_SESSIONS", 0))

        val requests = catalogRequests()
        // A stop followed by a start counts as a return to the foreground: one more rating session
        // and at least one new catalog request.
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(sessions + 1, rating.getInt("RATING_PREF_SESSIONS", 0))
        awaitTrue { catalogRequests() > requests }
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun aFreeIssuesCardDownloadsItsPackageAndTheReaderShowsItsPages() {
        val kioskScreen = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // The card is found again on every call, because the list can rebind its views while it
        // loads.
        val button = { AppStart.card(kioskScreen, "Spring")?.findViewById<Button>(ViewIds.button) }
        AppStart.idleUntil(20_000) { button()?.text?.toString() == "Download" }
        try {
            button()!!.performClick()
            // The button reads Open and is enabled only after the download finishes; the stub must
            // have served the package at version 3.
            AppStart.idleUntil(20_000) { button()!!.text.toString() == "Open" && button()!!.isEnabled }
            assertTrue(stub.requests().toString(), stub.requests().any { it.startsWith("GET /packages/purple-demo/cg-spring-main/3") })
            button()!!.performClick()
            AppStart.idleUntil { shadowOf(kioskScreen).peekNextStartedActivity()?.component?.className == PurplePresenterActivity::class.java.name }
            // The reader is built from the intent the kiosk screen started, and it must show the
            // issue's text within 20 s.
            val reader = Robolectric.buildActivity(PurplePresenterActivity::class.java, shadowOf(kioskScreen).nextStartedActivity).setup().get()
            AppStart.idleUntil(20_000) { AppStart.texts(reader.window.decorView).any { "City Guide" in it } }
        } finally {
            // Downloads are deleted even when an assertion fails, so later tests do not start with
            // the package installed.
            AppStart.deleteDownloads(kiosk)
        }
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun aLockedIssuesPriceOpensItsPurchaseScreenWhoseBuyLeavesItLocked() {
        val kioskScreen = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        val price = { AppStart.card(kioskScreen, "March 2024")?.findViewById<Button>(ViewIds.button) }
        // The card's button shows a price once the store's prices have loaded.
        AppStart.idleUntil(20_000) { price()?.text?.contains("€") == true }
        val shown = price()!!.text.toString()
        price()!!.performClick()
        val info = { kioskScreen.findViewById<View>(ViewIds.issueInfo) }
        // The info view opens with the same price on its button and the issue's title in its
        // texts.
        AppStart.idleUntil { info()?.findViewById<Button>(ViewIds.button)?.text?.toString() == shown && "March 2024" in AppStart.texts(info()!!) }

        info()!!.findViewById<Button>(ViewIds.button).performClick()
        // The store ends the purchase unpaid, so the only result is a toast, and the issue stays
        // locked.
        AppStart.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast())
        assertFalse(kiosk.checkAccess("dn-2024-03").blockingGet())
    }

    @Test
    fun aReloadDeletesTheDownloadsOfLockedIssues() {
        // Starts with two recorded downloads; the manager is built from the kiosk's own parts with
        // only the downloads swapped.
        val downloads = RecordingDownloads(mutableSetOf("dn-2024-03", "dn-2024-01"))
        val manager = CatalogKioskManager(
            kiosk.graphQlCatalogRepository!!, kiosk.appLifecycleServiceProvider.get(), kiosk.purchaseManager, app, downloads,
            kiosk.bookmarkStoreProvider.get(), kiosk.bookmarkManagerProvider.get(), kiosk.downloadableIssueService,
            kiosk.trackingServiceProvider.get(), kiosk, kiosk.actionUrlManager, kiosk.entitlementManager,
            kiosk.catalogPurchasesManager!!, kiosk.kioskConfigurationManager, KioskFragmentFactory(), kiosk.appMenuManagerProvider.get()
        )

        manager.reloadCatalog()

        // The paid issues are locked (the licence server took no receipt); the free one stays.
        awaitTrue { downloads.deleted.size == 2 }
        // Both locked issues are deleted, including one that was never among the ids, where the
        // removal changes nothing; so the ids keep only the free issue.
        assertEquals(setOf("dn-2024-03", "dn-2024-02"), downloads.deleted.toSet())
        assertEquals(setOf("dn-2024-01"), downloads.ids)
    }

    @Test
    fun packageUrlsCarryTheReceiptOfTheIssuesPurchaseOption() {
        val catalog = kiosk.graphQlCatalogRepository!!
        awaitTrue { catalog.issueById("cg-spring").blockingGet() != null }
        val requestUrls = PurpleManagerRequestUrlBuilder(
            app, "purple-demo", ReleaseMode.TEST, "demo-token", kiosk.appLifecycleProvider.get()
        )
        // Holds two codes and supports nothing else the resolver could call.
        val codes = object : SubscriptionCodesManager {
            override fun getSubscriptionCodes() = setOf(SubscriptionCode("A1"), SubscriptionCode("B2"))
            override fun checkCodesOnline(codes: Set<String>) = throw UnsupportedOperationException()
            override fun checkSubscriptionCodes(codes: Set<String>) = throw UnsupportedOperationException()
            override fun observeEvents() = Observable.never<SubscriptionCodesManager.SubscriptionCodesEvent>()
        }
        val resolver = PackageContentUrlResolver(catalog, kiosk.kioskConfigurationManager, PurchaseAwareUrlBuilder(codes, requestUrls, kiosk.entitlementManager))

        // The resolver blocks on lookups, so it runs off the main thread.
        val paid = offMain { resolver.resolve(PackageBundle("dn-2024-02-main", "dn-2024-02-main.xar", 1900000, "dn-2024-02", 1)) }
        // The paid issue's URL carries the provider type, the codes joined in set order as
        // `A1,B2`, and the app id.
        assertEquals("http://127.0.0.1:8089/packages/purple-demo/dn-2024-02-main/1", paid.toString().substringBefore('?'))
        assertEquals("subscriptionCode", paid.queryParameter("providerType"))
        assertEquals("A1,B2", paid.queryParameter("receipt"))
        assertEquals("purple-demo", paid.queryParameter("appId"))

        // A free issue and a preview issue go without receipt; the app's downloads resolve through the catalog too.
        val contentSettings = app.kioskContext.let { (it as PurpleKioskContext).contentManagerProvider.get().getContentSettings()!! }
        // The content manager's settings resolve through the catalog as well, and a free issue's
        // URL has no receipt.
        val free = offMain { contentSettings.resolve(PackageBundle("cg-spring-main", "cg-spring-main.xar", 850000, "cg-spring", 3)) }
        assertEquals("/packages/purple-demo/cg-spring-main/3", free.encodedPath)
        assertEquals(null, free.queryParameter("receipt"))
        val preview = offMain { resolver.resolve(PackageBundle("dn-2024-03-preview-main", "p.xar", 300000, "dn-2024-03-preview", 1)) }
        // A preview package goes without a provider type.
        assertEquals(null, preview.queryParameter("providerType"))
    }

    @Test
    fun aPurchaseEndsUnpaidAndTheLicenceServerRefusesAStorePurchase() {
        // Preferences are kept in a separate file, so the receipt check below sees only what this
        // manager wrote.
        val preferences = PersistentDataServiceImpl(app.resources, app.getSharedPreferences("catalog_test", 0))
        val attributes = mutableMapOf<String, Boolean>()
        val tracking = object : KioskTrackingService {
            override fun trackView(key: String, value: Boolean) { attributes[key] = value }
            override fun trackEvent(event: TrackingEvent) {}
            override fun trackAction(action: TrackingAction) {}
            override fun trackItem(item: TrackingItem) {}
        }
        // The manager is built with a recording tracking service, so the purchase attributes it
        // reports can be checked.
        val purchases = CatalogPurchasesManager(app, kiosk.graphQlCatalogRepository!!, kiosk.billingManager, preferences, kiosk.entitlementManager, tracking)
        val failures = mutableListOf<Pair<String, FailureReason>>()
        purchases.addListener(object : KioskPurchasesManager.Listener {
            override fun onPurchaseFailed(productId: String, reason: FailureReason) { failures += productId to reason }
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val product = "com.raltalor.demo.dailynews.2024_03"

        assertEquals("2,99 €", purchases.getPrice(product).blockingGet()!!.formattedPrice)
        purchases.purchase(activity, product)
        // The store's purchase ends unpaid and is reported once as CANCELLED.
        assertEquals(listOf(product to FailureReason.CANCELLED), failures)

        // A purchase the store holds (only a test makes one) is sent for validation and refused.
        kiosk.billingManager.addTestPurchase(product, PurchaseType.SINGLE_PURCHASE)
        // Restoring returns exactly the purchase the test added, which is then passed on as a
        // successful store result.
        val held = runBlocking { kiosk.billingManager.restorePurchases() }.single()
        runBlocking { purchases.handlePurchaseResult(product, Ok(held)) }
        // The licence server refuses the receipt, so the last failure is VALIDATION_FAILED.
        assertEquals(product to FailureReason.VALIDATION_FAILED, failures.last())

        purchases.update()
        // After an update no receipt is stored under the `cpm_receipt_` prefix, and both purchase
        // attributes are tracked as false.
        assertTrue(app.getSharedPreferences("catalog_test", 0).all.keys.none { it.startsWith("cpm_receipt_") })
        assertEquals(false, attributes["HAS_PURCHASED_ISSUE"])
        assertEquals(false, attributes["HAS_ACTIVE_SUBSCRIPTION"])
    }

    /** Downloads by issue id; each delete is recorded. */
    private class RecordingDownloads(val ids: MutableSet<String>) : IssueContentManager by unused() {
        val deleted = java.util.concurrent.CopyOnWriteArrayList<String>()
        override fun getPackageEntries() = emptyList<PackageEntry>()
        override fun getAllPackages() = emptyList<ContentPackage>()
        override fun refreshIssueState(contentPackage: ContentPackage, issue: KioskIssue?) {}
        override fun addLocalIssue(issue: Issue, localFolder: File) = Completable.complete()
        override fun removeIssue(issue: KioskIssue?, silent: Boolean) = Completable.complete()
        /**
         * Removing an id that is not held changes nothing, but the delete is still recorded.
         */
        override fun deleteIssue(issue: KioskIssue) = Completable.fromAction {
            ids.remove(issue.id)
            deleted += issue.id
        }
    }

    /** Runs a blocking lookup as the downloads do: off the main thread. */
    private fun <T : Any> offMain(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

    /**
     * Polls every 50 ms for up to 20 s, then asserts the condition one last time.
     */
    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(condition())
    }

    companion object {
        lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            // The property must be set before any test's application is created, so that the app
            // builds the catalog kiosk.
            System.setProperty(PurpleKioskContext.KIOSK_PROPERTY, PurpleKioskContext.CATALOG_KIOSK)
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            stub.stop()
            // Clears the property after the class so that later test classes get the default
            // kiosk.
            System.clearProperty(PurpleKioskContext.KIOSK_PROPERTY)
        }
    }
}
