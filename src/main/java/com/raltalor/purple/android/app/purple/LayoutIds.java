package com.raltalor.purple.android.app.purple;

/**
 * The app's layouts, by the names the code uses.
 */
public final class LayoutIds {
    public static final int activity_kiosk = R.layout.activity_kiosk;
    public static final int bookmarks = R.layout.bookmarks;

    private LayoutIds() {
    }
}
