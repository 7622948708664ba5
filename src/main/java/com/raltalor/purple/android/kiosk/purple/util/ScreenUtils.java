package com.raltalor.purple.android.kiosk.purple.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

/**
 * Screen measures.
 */
public final class ScreenUtils {

    /**
     * The class is never instantiated; it holds only static helpers.
     */
    private ScreenUtils() {
    }

    /**
     * The size of the navigation bar: what the display holds beyond the area the app may use (0
     * in a direction without a bar).
     */
    public static Point getNavigationBarSize(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point usable = new Point();
        final Point real = new Point();
        display.getSize(usable);
        display.getRealSize(real);
        // For example, a real size of 1080x2340 and a usable size of 1080x2214 give (0, 126),
        // which is a bottom bar 126 pixels high.
        return new Point(real.x - usable.x, real.y - usable.y);
    }
}
