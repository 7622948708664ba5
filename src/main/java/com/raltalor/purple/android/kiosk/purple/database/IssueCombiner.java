/*
 * Fills the issue given at construction with the details that loadIssueDetails zips from five
 * queries, then returns that same instance.
 */
package com.raltalor.purple.android.kiosk.purple.database;

import com.google.common.base.Optional;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.IssueAsset;
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property;

import io.reactivex.functions.Function5;

import java.util.List;

/**
 * Zip combiner that fills an Issue in place with its details and optional preview issue.
 */
public final class IssueCombiner implements Function5 {
    public final Issue issue;

    public IssueCombiner(final Issue issue) {
        this.issue = issue;
    }

    /**
     * Arguments arrive in the order of the zip call: properties, thumbnails, content bundles,
     * assets, then an Optional preview issue. The List casts are unchecked, so a reordered zip
     * would not fail here.
     */
    @Override
    public final Object apply(
        final Object first, final Object second,
        final Object third, final Object fourth, final Object fifth
    ) throws Exception {
        // The preview issue comes from getPreviewIssueByIssueId after toSingle(Optional.absent()),
        // so it is always an Optional and never null.
        Optional previewIssueOptional = (Optional) fifth;
        issue.getProperties().addAll((List<Property>) first);
        issue.getThumbnails().addAll((List<IssueAsset>) second);
        issue.getContentBundles().addAll((List<ContentBundle>) third);
        issue.getAssets().addAll((List<Asset>) fourth);
        // An absent Optional becomes null, so an issue without a preview row gets a null preview
        // issue.
        issue.setPreviewIssue((PaidIssue) previewIssueOptional.orNull());
        return issue;
    }
}
