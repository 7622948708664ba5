package com.raltalor.purple.android.app.purple;

/**
 * The app's menus, by the names the code uses.
 */
public final class MenuResources {
    /**
     * Menu resource ids, passed to MenuInflater.inflate.
     */
    public static final int web_controls = R.menu.web_controls;
    public static final int bookmarks = R.menu.bookmarks;

    public static final int menu_kiosk_issues = R.menu.menu_kiosk_issues;

    private MenuResources() {
    }
}
