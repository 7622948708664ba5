package com.raltalor.purple.android.app.purple.menu

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The view of a clickable menu row; it holds the item it shows, which a click selects.
 */
internal class AppMenuItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Set on bind and cleared on unbind, so it is null while the view waits for reuse.
     */
    var currentMenuItem: AppMenuItem? = null
}
