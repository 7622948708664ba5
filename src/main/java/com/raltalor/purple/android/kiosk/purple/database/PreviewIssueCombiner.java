/*
 * Zip combiner for loadPreviewIssueDetails that appends the loaded content bundles and assets to
 * the preview issue and returns that same instance.
 */
package com.raltalor.purple.android.kiosk.purple.database;

import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle;
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue;

import io.reactivex.functions.BiFunction;

import java.util.List;

public final class PreviewIssueCombiner implements BiFunction {
    public final PaidIssue paidIssue;

    public PreviewIssueCombiner(final PaidIssue paidIssue) {
        this.paidIssue = paidIssue;
    }

    /**
     * First argument is the content bundle list and the second is the asset list, matching the zip
     * order. addAll appends, so applying twice would duplicate entries.
     */
    @Override
    public final Object apply(final Object first, final Object second) throws Exception {
        paidIssue.getContentBundles().addAll((List<ContentBundle>) first);
        paidIssue.getAssets().addAll((List<Asset>) second);
        return paidIssue;
    }
}
