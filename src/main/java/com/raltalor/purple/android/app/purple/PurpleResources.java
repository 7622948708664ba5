package com.raltalor.purple.android.app.purple;

/**
 * The app's raw resources, by the names the code uses.
 */
public final class PurpleResources {
    public static final int defaultTrackingConfig = R.raw.default_tracking_config;

    private PurpleResources() {
    }
}
