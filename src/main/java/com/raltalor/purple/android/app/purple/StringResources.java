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
    public static final int shipped_resources_version = R.string.shipped_resources_version;
    public static final int app_status_forbidden_title = R.string.app_status_forbidden_title;
    public static final int app_status_forbidden_message = R.string.app_status_forbidden_message;
    public static final int app_status_forbidden_close = R.string.app_status_forbidden_close;
    public static final int app_status_update_title = R.string.app_status_update_title;
    public static final int app_status_update_message = R.string.app_status_update_message;
    public static final int app_status_update_button = R.string.app_status_update_button;

    private StringResources() {
    }
}
