package com.raltalor.purple.android.app.purple;

/**
 * The app's drawables, by the names the code uses.
 */
public final class DrawableResources {
    public static final int image_placeholder = R.drawable.image_placeholder;

    private DrawableResources() {
    }
}
