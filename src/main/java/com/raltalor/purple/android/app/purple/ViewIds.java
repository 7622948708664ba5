package com.raltalor.purple.android.app.purple;

/**
 * The app's view ids, by the names the code uses.
 */
public final class ViewIds {
    public static final int fragment_container = R.id.fragment_container;

    private ViewIds() {
    }
}
