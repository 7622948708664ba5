/*
 * Checks helper functions on kiosk issues using hand-built catalog objects. It covers how an
 * issue's downloadable bundles are listed, when purchase options exist, when an issue counts as a
 * channel issue, and how IssueComparator orders issues. A small configuration subclass turns
 * entitlement off, so purchase options depend only on product ids and subscriptions.
 */
package com.raltalor.purple.android.app.purple.issue

import android.app.Application
import com.raltalor.purple.android.kiosk.purple.IssueComparator
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackageIssuesKtTest {

    /**
     * Entitlement is off here; the last assertion of the purchase test uses the unmodified
     * configuration for the entitled case.
     */
    private val config = object : KioskConfigurationManager(RuntimeEnvironment.getApplication().resources) {
        override fun isEntitlementEnabled() = false
    }

    private fun property(name: String, value: String) = Property().apply { this.name = name; this.value = value }

    /**
     * Adds the issue to the publication's list and sets the publication on the issue, so lookups
     * from either side see the link, such as the publication's current issue or its subscriptions.
     */
    private fun issue(id: String, publication: Publication, productId: String? = null) = Issue().apply {
        this.id = id
        this.productId = productId
        publication.issues += this
        setPublication(publication)
    }

    @Test
    fun packageBundlesAreTheContentBundlesThenTheAssetsNamedByTheirUrls() {
        val issue = issue("dn-1", Publication()).apply {
            version = 4
            assets += Asset().apply { id = "audio"; url = "http://h/b/audio.xar"; fileSize = 7 }
            contentBundles += ContentBundle().apply { id = "main"; url = "http://h/b/main.xar?x=1"; fileSize = 9 }
        }

        val bundles = PackageIssuesKt.getPackageBundles(issue)

        // Content bundles come before assets, so main precedes audio. Names are the last path
        // segment without the query, so main.xar?x=1 becomes main.xar. Sizes are the file sizes,
        // and every bundle carries the issue's id and its version 4.
        assertEquals(listOf("main", "audio"), bundles.map { it.id })
        assertEquals(listOf("main.xar", "audio.xar"), bundles.map { it.name })
        assertEquals(listOf(9L, 7L), bundles.map { it.size })
        assertTrue(bundles.all { it.contentId == "dn-1" && it.version == 4 })
    }

    @Test
    fun purchaseOptionsComeFromTheProductIdOrASubscriptionCoveringTheIssue() {
        val publication = Publication().apply { currentIssueId = "current" }
        val current = issue("current", publication)
        val back = issue("back", publication)
        val single = issue("single", publication, productId = "com.demo.single")
        val blank = issue("blank", Publication(), productId = " ")

        // A product id makes the issue purchasable, but one made of only a space counts as none.
        // The current issue has no product id and its publication has no subscription yet, so it
        // has no option.
        assertTrue(PackageIssuesKt.purchaseOptionsAvailable(single, config))
        assertFalse(PackageIssuesKt.purchaseOptionsAvailable(blank, config))
        assertFalse(PackageIssuesKt.purchaseOptionsAvailable(current, config))

        // A subscription with default settings covers only the publication's current issue, so
        // current gains an option and back does not. One that covers back issues adds back too.
        publication.subscriptions += PublicationSubscription()
        assertTrue(PackageIssuesKt.purchaseOptionsAvailable(current, config))
        assertFalse(PackageIssuesKt.purchaseOptionsAvailable(back, config))

        publication.subscriptions += PublicationSubscription().apply { setCoversBackIssues(true) }
        assertTrue(PackageIssuesKt.purchaseOptionsAvailable(back, config))

        // With entitlement on and no purchase with it (the app's configuration), the login is the option.
        assertTrue(PackageIssuesKt.purchaseOptionsAvailable(blank, KioskConfigurationManager(RuntimeEnvironment.getApplication().resources)))
    }

    @Test
    fun channelIssuesByTheirOwnOrTheirPublicationsChannelProperty() {
        // A channel property set to true on either the publication or the issue itself makes an
        // issue a channel issue; plain has neither.
        val channel = Publication().apply { properties += property("channel", "true") }
        val inChannel = issue("a", channel)
        val marked = issue("b", Publication()).apply { properties += property("channel", "true") }
        val plain = issue("c", Publication())

        assertTrue(PackageIssuesKt.isChannelIssue(inChannel))
        assertTrue(PackageIssuesKt.isChannelIssue(marked as KioskIssue))
        assertFalse(PackageIssuesKt.isChannelIssue(plain))
    }

    @Test
    fun issuesSortNewestFirstThenBySortOrderThenByPublicationPosition() {
        // Worked order: old has release time 1, so it sorts last. Of the three at time 2, sort
        // order 5 comes before 1, so low follows them. Between the two with order 5, the
        // publication at position 0 precedes position 1, giving earlier, later, low, old.
        val first = Publication().apply { id = "p0"; position = 0 }
        val second = Publication().apply { id = "p1"; position = 1 }
        val old = issue("old", first).apply { releaseTime = 1 }
        val lowOrder = issue("low", first).apply { releaseTime = 2; sortOrder = 1 }
        val laterPublication = issue("later", second).apply { releaseTime = 2; sortOrder = 5 }
        val earlierPublication = issue("earlier", first).apply { releaseTime = 2; sortOrder = 5 }

        val sorted = listOf(old, lowOrder, laterPublication, earlierPublication).sortedWith(IssueComparator.INSTANCE)

        assertEquals(listOf("earlier", "later", "low", "old"), sorted.map { it.id })
    }
}
