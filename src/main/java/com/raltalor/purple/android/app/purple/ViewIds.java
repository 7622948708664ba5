package com.raltalor.purple.android.app.purple;

/**
 * The app's view ids, by the names the code uses.
 */
public final class ViewIds {
    public static final int fragment_container = R.id.fragment_container;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int app_menu = R.id.app_menu;
    public static final int menu_item_icon = R.id.menu_item_icon;
    public static final int menu_item_title = R.id.menu_item_title;
    public static final int emptyView = R.id.emptyView;
    public static final int bookmarksList = R.id.bookmarksList;
    public static final int deleteAllBookmarks = R.id.deleteAllBookmarks;

    private ViewIds() {
    }
}
