package com.raltalor.purple.android.app.purple;

/** The app's plural string resources. */
public final class PluralResources {
    /**
     * Read with Resources.getQuantityString, so the wording follows the page count.
     */
    public static final int issue_number_of_pages = R.plurals.issue_number_of_pages;

    private PluralResources() {
    }
}
