package com.raltalor.purple.android.app.purple;

/**
 * The app's boolean config values, by the names the code uses.
 */
public final class BoolResources {
    /**
     * Bool resource ids, not values; read them with Resources.getBoolean.
     */
    public static final int channel_open_all_issues = R.bool.channel_open_all_issues;
    public static final int channel_showcase_enabled = R.bool.channel_showcase_enabled;

    private BoolResources() {
    }
}
