package com.raltalor.purple.android.app.purple;

/**
 * The app's styles, by the names the code uses.
 */
public final class StyleResources {
    /**
     * A style resource id; pass it where a theme resource id is taken, such as a dialog's
     * constructor.
     */
    public static final int dialogTheme = R.style.dialogTheme;

    private StyleResources() {
    }
}
