package com.raltalor.purple.android.app.purple.issue;

import android.net.Uri;

import com.raltalor.purple.android.content.PackageInstallState;
import com.raltalor.purple.android.content.manager.database.ContentPackage;
import com.raltalor.purple.android.content.manager.database.PackageBundle;
import com.raltalor.purple.android.kiosk.purple.ArticleBundleFactory;
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager;
import com.raltalor.purple.android.kiosk.purple.model.IssueAttachment;
import com.raltalor.purple.android.kiosk.purple.model.IssueContentBundle;
import com.raltalor.purple.android.kiosk.purple.model.IssueResource;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.publication.Issue;
import com.raltalor.purple.android.kiosk.purple.model.publication.Publication;
import com.raltalor.purple.android.kiosk.purple.model.publication.PublicationSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.w.p;
import kotlin.z.d.l_2;
import kotlin.z.d.m_2;

public final class PackageIssuesKt {

    /**
     * Content bundles come first and attachments after them, each mapped with the owning issue's
     * id and version.
     */
    public static final List<PackageBundle> getPackageBundles(final KioskIssue issue) {
        l_2.e(issue, "$this$getPackageBundles");
        class IssueBundleMapper extends m_2<PackageBundle> implements kotlin.z.c.l_2<IssueContentBundle, PackageBundle> {
            @Override
            public final PackageBundle invoke(IssueContentBundle it) {
                l_2.e(it, "it");
                return toPackageBundle(it, issue);
            }

            IssueBundleMapper() {
                super(1);
            }
        }
        // Content bundles are mapped lazily and then collected into a list, so the mapper runs
        // once per bundle.
        final List<PackageBundle> contentBundles = kotlin.e0.k_2.E(kotlin.e0.k_2.v(p.J(issue.getContentBundles()), new IssueBundleMapper()));
        // The value 10 is only a capacity hint used when the attachments collection size is
        // unknown.
        List<PackageBundle> attachmentBundles = new ArrayList<>(p.q(issue.getAttachments(), 10));
        for (IssueAttachment it : issue.getAttachments()) {
            attachmentBundles.add((PackageBundle) toPackageBundle(it, issue));
        }
        // Concatenation keeps the order: all content bundles, then all attachments.
        return (List<PackageBundle>) p.p0(contentBundles, attachmentBundles);
    }

    public static final boolean isChannelIssue(final KioskIssue issue) {
        l_2.e(issue, "$this$isChannelIssue");
        // Only the exact string "true" counts; a missing "channel" property gives false.
        return l_2.a(issue.getMetadata().getProperties().get("channel"), "true");
    }

    public static final boolean isChannelIssue(Issue issue) {
        l_2.e(issue, "$this$isChannelIssue");
        return ArticleBundleFactory.isChannelIssue(issue);
    }

    /**
     * Returns true as soon as any rule grants an option; the configuration checks come before any
     * issue data is read.
     */
    public static final boolean purchaseOptionsAvailable(Issue issue, KioskConfigurationManager kioskConfigurationManager) {
        l_2.e(issue, "$this$purchaseOptionsAvailable");
        l_2.e(kioskConfigurationManager, "kioskConfigurationManager");
        if ((kioskConfigurationManager.isEntitlementEnabled() && !kioskConfigurationManager.isPurchaseWithEntitlementEnabled())
                || kioskConfigurationManager.isPurchasesDisabled()
                || kioskConfigurationManager.isFreeAccessEnabled()) {
            return true;
        }
        String productId = issue.getProductId();
        // A blank product id counts as no product id.
        if (productId != null && !kotlin.text.m_2.y(productId)) {
            return true;
        }
        Publication publication = issue.getPublication();
        List<PublicationSubscription> subscriptions = publication.getSubscriptions();
        // With no subscriptions the result is false.
        if (!(subscriptions instanceof Collection) || !subscriptions.isEmpty()) {
            Iterator<PublicationSubscription> it = subscriptions.iterator();
            while (it.hasNext()) {
                PublicationSubscription subscription = (PublicationSubscription) it.next();
                // The current issue is covered by any subscription; older issues only by one that
                // covers back issues.
                if (l_2.a(publication.getCurrentIssueId(), issue.getId()) || subscription.coversBackIssues()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static final ContentPackage toContentPackage(KioskIssue issue, String storageId) {
        l_2.e(issue, "$this$toContentPackage");
        l_2.e(storageId, "storageId");
        // A new package always starts in the UNKNOWN install state, whatever is already on disk.
        return new ContentPackage(issue.getIssueId(), issue.getVersion(), issue.getContentSize(), storageId, PackageInstallState.UNKNOWN);
    }

    public static final PackageBundle toPackageBundle(IssueResource issueResource, KioskIssue issue) {
        l_2.e(issueResource, "$this$toPackageBundle");
        l_2.e(issue, "issue");
        String id = issueResource.getId();
        // The bundle's file name is the last path segment of the resource URL; a URL without a
        // path fails here.
        Uri parse = Uri.parse(issueResource.getUrl());
        l_2.b(parse, "Uri.parse(this)");
        String lastPathSegment = parse.getLastPathSegment();
        l_2.c(lastPathSegment);
        l_2.d(lastPathSegment, "url.toUri().lastPathSegment!!");
        long g = issueResource.getFileSize();
        String issueId = issue.getIssueId();
        int version = issue.getVersion();
        return new PackageBundle(id, lastPathSegment, g, issueId, version);
    }
}
