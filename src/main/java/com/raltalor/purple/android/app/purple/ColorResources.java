package com.raltalor.purple.android.app.purple;

/**
 * The app's colours, by the names the code uses.
 */
public final class ColorResources {
    public static final int entitlement_icon_tint = R.color.entitlement_icon_tint;

    private ColorResources() {
    }
}
