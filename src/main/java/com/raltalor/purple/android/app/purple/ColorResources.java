/*
 * Maps generated R.color ids to fixed field names. Each field only copies an id, so renaming a
 * colour resource means updating its field here.
 */
package com.raltalor.purple.android.app.purple;

/**
 * The app's colours, by the names the code uses.
 */
public final class ColorResources {
    /**
     * These values are resource ids, not colours, and must be resolved against a Context or
     * Resources before use.
     */
    public static final int toolbar_icon = R.color.toolbar_icon;
    public static final int toolbar_background = R.color.toolbar_background;
    public static final int progress_tint = R.color.progress_tint;
    public static final int entitlement_icon_tint = R.color.entitlement_icon_tint;

    public static final int filter_item_selected = R.color.filter_item_selected;
    public static final int filter_item_unselected = R.color.filter_item_unselected;
    public static final int filter_spinner_icon = R.color.filter_spinner_icon;
    public static final int refresh_indicator = R.color.refresh_indicator;

    public static final int channel_navigation_tint = R.color.channel_navigation_tint;
    public static final int swipe_refresh_progress = R.color.swipe_refresh_progress;

    private ColorResources() {
    }
}
