// STAND-IN for the old support library's ResourcesCompat, which ShowcaseView (the app's coach-mark
// library) calls and which this AndroidX app does not have. It holds the one member ShowcaseView
// calls, answered by the platform (API 21+), as AndroidX's ResourcesCompat answers it there.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
