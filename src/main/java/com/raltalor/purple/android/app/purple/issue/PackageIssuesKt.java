/*
 * Turns kiosk issue data into the download layer's package records and answers two questions about
 * issues: whether an issue is a channel and whether purchase options should be offered. Each
 * content bundle and asset of an issue becomes a PackageBundle stamped with the issue's content id
 * and version, and the issue itself becomes a ContentPackage. The purchase check consults
 * kiosk-wide settings first, then the issue's product id, then the publication's subscriptions.
 */
package com.raltalor.purple.android.app.purple.issue;

import android.net.Uri;

import com.raltalor.purple.android.content.PackageInstallState;
import com.raltalor.purple.android.content.manager.database.ContentPackage;
import com.raltalor.purple.android.content.manager.database.PackageBundle;
import com.raltalor.purple.android.kiosk.purple.ArticleBundleFactory;
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle;
import com.raltalor.purple.android.kiosk.purple.model.IssueResource;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class PackageIssuesKt {

    /**
     * Content bundles come first, then assets, each group in source order, so 2 bundles and 1
     * asset give 3 entries with the asset last.
     */
    public static final List<PackageBundle> getPackageBundles(final KioskIssue issue) {
        Intrinsics.checkNotNullParameter(issue, "$this$getPackageBundles");
        // The local class captures the issue, so each bundle is mapped with that issue's content
        // id and version.
        class IssueBundleMapper extends Lambda<PackageBundle> implements Function1<ContentBundle, PackageBundle> {
            @Override
            public final PackageBundle invoke(ContentBundle it) {
                Intrinsics.checkNotNullParameter(it, "it");
                return toPackageBundle(it, issue);
            }

            IssueBundleMapper() {
                super(1);
            }
        }
        final List<PackageBundle> contentBundles = SequencesKt.toList(SequencesKt.map(CollectionsKt.asSequence(issue.getContentBundles()), new IssueBundleMapper()));
        // Used only as a capacity hint: the asset collection's size when it is a Collection,
        // otherwise 10.
        List<PackageBundle> attachmentBundles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(issue.getAssets(), 10));
        for (Asset it : issue.getAssets()) {
            attachmentBundles.add(toPackageBundle(it, issue));
        }
        return CollectionsKt.plus(contentBundles, attachmentBundles);
    }

    public static final boolean isChannelIssue(final KioskIssue issue) {
        Intrinsics.checkNotNullParameter(issue, "$this$isChannelIssue");
        // Exact string match, so a missing property or a value such as "TRUE" or "yes" yields
        // false.
        return Intrinsics.areEqual(issue.getMetadata().getProperties().get("channel"), "true");
    }

    /**
     * A channel's content keeps changing, so a newer version of a downloaded channel issue is
     * downloaded without being asked for.
     */
    public static final boolean shouldAutoDownload(final KioskIssue issue) {
        return isChannelIssue(issue);
    }

    /**
     * Overload for the Issue model that delegates the channel decision to ArticleBundleFactory.
     */
    public static final boolean isChannelIssue(Issue issue) {
        Intrinsics.checkNotNullParameter(issue, "$this$isChannelIssue");
        return ArticleBundleFactory.isChannelIssue(issue);
    }

    public static final boolean purchaseOptionsAvailable(Issue issue, KioskConfigurationManager kioskConfigurationManager) {
        Intrinsics.checkNotNullParameter(issue, "$this$purchaseOptionsAvailable");
        Intrinsics.checkNotNullParameter(kioskConfigurationManager, "kioskConfigurationManager");
        // Any of these kiosk-wide settings returns true without looking at the issue at all.
        if ((kioskConfigurationManager.isEntitlementEnabled() && !kioskConfigurationManager.isPurchaseWithEntitlementEnabled())
                || kioskConfigurationManager.isPurchasesDisabled()
                || kioskConfigurationManager.isFreeAccessEnabled()) {
            return true;
        }
        String productId = issue.getProductId();
        // A product id that is null, empty or only whitespace falls through to the subscription
        // check.
        if (productId != null && !StringsKt.isBlank(productId)) {
            return true;
        }
        Publication publication = issue.getPublication();
        List<PublicationSubscription> subscriptions = publication.getSubscriptions();
        // A publication with no subscriptions yields false, even for its current issue.
        if (!(subscriptions instanceof Collection) || !subscriptions.isEmpty()) {
            Iterator<PublicationSubscription> it = subscriptions.iterator();
            while (it.hasNext()) {
                PublicationSubscription subscription = (PublicationSubscription) it.next();
                // The current-issue test does not depend on the subscription, so for the current
                // issue the first subscription already returns true; otherwise some subscription
                // must cover back issues.
                if (Intrinsics.areEqual(publication.getCurrentIssueId(), issue.getId()) || subscription.coversBackIssues()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static final ContentPackage toContentPackage(KioskIssue issue, String storageId) {
        Intrinsics.checkNotNullParameter(issue, "$this$toContentPackage");
        Intrinsics.checkNotNullParameter(storageId, "storageId");
        // Install state starts as UNKNOWN; the storage id is whatever the caller passes.
        return new ContentPackage(issue.getContentId(), issue.getVersion(), issue.getContentSize(), storageId, PackageInstallState.UNKNOWN);
    }

    public static final PackageBundle toPackageBundle(IssueResource issueResource, KioskIssue issue) {
        Intrinsics.checkNotNullParameter(issueResource, "$this$toPackageBundle");
        Intrinsics.checkNotNullParameter(issue, "issue");
        String id = issueResource.getId();
        // The bundle's file name is the URL's last path segment, so ".../files/page1.zip" gives
        // "page1.zip"; a URL with no path segment makes checkNotNull throw NullPointerException.
        Uri uri = Uri.parse(issueResource.getUrl());
        Intrinsics.checkNotNullExpressionValue(uri, "Uri.parse(this)");
        String lastPathSegment = uri.getLastPathSegment();
        Intrinsics.checkNotNull(lastPathSegment);
        Intrinsics.checkNotNullExpressionValue(lastPathSegment, "url.toUri().lastPathSegment!!");
        long fileSize = issueResource.getFileSize();
        String contentId = issue.getContentId();
        int version = issue.getVersion();
        return new PackageBundle(id, lastPathSegment, fileSize, contentId, version);
    }
}
