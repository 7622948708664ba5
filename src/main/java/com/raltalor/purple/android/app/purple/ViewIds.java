package com.raltalor.purple.android.app.purple;

/**
 * The app's view ids, by the names the code uses.
 */
public final class ViewIds {
    public static final int fragment_container = R.id.fragment_container;
    public static final int emptyView = R.id.emptyView;
    public static final int bookmarksList = R.id.bookmarksList;
    public static final int deleteAllBookmarks = R.id.deleteAllBookmarks;

    private ViewIds() {
    }
}
