package com.raltalor.purple.android.kiosk.purple.model.catalog;

import java.util.List;

/**
 * The whole kiosk: its publications (with their issues), the category tree and the promo content,
 * if any.
 */
public class Kiosk {

    private final List<Publication> publications;

    private final List<Category> categories;

    private final PromoContent promoContent;

    /**
     * Keeps the lists it is given rather than copies, so later changes to them show through.
     * promoContent is null when the kiosk has none.
     */
    public Kiosk(List<Publication> publications, List<Category> categories, PromoContent promoContent) {
        this.publications = publications;
        this.categories = categories;
        this.promoContent = promoContent;
    }

    public List<Publication> getPublications() {
        return publications;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public PromoContent getPromoContent() {
        return promoContent;
    }
}
