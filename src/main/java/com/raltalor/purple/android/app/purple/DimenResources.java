package com.raltalor.purple.android.app.purple;

/**
 * The app's dimensions, by the names the code uses.
 */
public final class DimenResources {
    /**
     * Dimension resource ids; Resources.getDimensionPixelSize turns them into pixels for the
     * device.
     */
    public static final int columnWidth = R.dimen.columnWidth;

    public static final int issue_column_width = R.dimen.issue_column_width;
    public static final int issue_list_padding = R.dimen.issue_list_padding;

    private DimenResources() {
    }
}
