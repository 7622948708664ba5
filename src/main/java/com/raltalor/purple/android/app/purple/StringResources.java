package com.raltalor.purple.android.app.purple;

/**
 * The app's string resources, by the names the code uses.
 */
public final class StringResources {
    public static final int app_name = R.string.app_name;
    public static final int app_version_name = R.string.app_version_name;
    public static final int app_version_code = R.string.app_version_code;
    public static final int base_version = R.string.base_version;
    public static final int base_build = R.string.base_build;

    private StringResources() {
    }
}
