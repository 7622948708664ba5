package com.raltalor.purple.android.app.purple;

/**
 * The app's drawables, by the names the code uses.
 */
public final class DrawableResources {
    /**
     * Drawable resource ids; load them with ContextCompat.getDrawable before showing them.
     */
    public static final int image_placeholder = R.drawable.image_placeholder;

    public static final int ic_filter_item = R.drawable.ic_filter_item;
    public static final int ic_filter_spinner = R.drawable.ic_filter_spinner;

    private DrawableResources() {
    }
}
