package com.raltalor.purple.android.app.purple;

/**
 * The app's dimensions, by the names the code uses.
 */
public final class DimenResources {
    public static final int columnWidth = R.dimen.columnWidth;

    private DimenResources() {
    }
}
