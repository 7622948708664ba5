package com.raltalor.purple.android.app.purple;

/**
 * The reader's colours, by the names the code uses.
 */
public final class ColorIds {
    /**
     * Colour resource ids, not colours; resolve with ContextCompat.getColor before use.
     */
    public static final int ISSUES_BACKGROUND = R.color.presenter_issues_background;
    public static final int ARTICLES_BACKGROUND = R.color.presenter_articles_background;
    public static final int promoBackground = R.color.promo_background;
}
