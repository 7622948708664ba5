/*
 * Attaches the loaded assets and content bundles to one promo content; loadPromoContentDetails
 * only uses it when the Optional is present.
 */
package com.raltalor.purple.android.kiosk.purple.database;

import com.google.common.base.Optional;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent;

import io.reactivex.functions.BiFunction;

import java.util.List;

/**
 * Combiner implementation for {@link io.reactivex.Single#zip}.
 */
public final class PromoContentCombiner implements BiFunction {
    public final PromoContent promoContent;

    /**
     * Wraps the same object as promoContent and is returned unchanged, so the zipped Single still
     * emits the Optional that getPromoContents expects.
     */
    public final Optional optionalPromoContent;

    public PromoContentCombiner(final PromoContent promoContent, final Optional optionalPromoContent) {
        this.promoContent = promoContent;
        this.optionalPromoContent = optionalPromoContent;
    }

    /**
     * Assets come first, then content bundles, which is the reverse of the order in
     * PreviewIssueCombiner.
     */
    @Override
    public final Object apply(final Object first, final Object second) throws Exception {
        promoContent.getAssets().addAll((List<Asset>) first);
        promoContent.getContentBundles().addAll((List<ContentBundle>) second);
        return optionalPromoContent;
    }
}
