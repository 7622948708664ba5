package com.raltalor.purple.android.app.purple.menu

import com.raltalor.purple.android.app.menu.ImageNavigationItem
import com.raltalor.purple.android.app.menu.MenuItemData

/**
 * A row of the side menu: [viewType] picks its view holder in [AppMenuAdapter], [url] is the
 * action URL selecting it opens, and a selectable row can be marked as the current screen's.
 */
internal abstract class AppMenuItem(val id: String, val viewType: Int, val isSelectable: Boolean = false) {

    /**
     * Null for rows that open nothing.
     */
    open val url: String? = null

    private var selected = false

    val isSelected: Boolean
        get() = selected

    /**
     * The row's holder reads this on bind, so a change shows only once the row is bound again.
     */
    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}

/** An entry of the app's menu configuration. */
internal data class DynamicMenuItem(val menuItemData: MenuItemData) : AppMenuItem("dynamic:${menuItemData.url}", 1, true) {
    /**
     * The id "dynamic:<url>" is built from this same URL, so two entries with an equal URL share
     * an id.
     */
    override val url: String?
        get() = menuItemData.url
}

/** The search field. */
internal object SearchMenuItem : AppMenuItem("search", 2)

/** Space for the status bar above the menu. */
internal object StatusBarSpacerMenuItem : AppMenuItem("status_bar_spacer", 3)

/**
 * A dividing line between rows.
 */
internal object SeparatorMenuItem : AppMenuItem("separator", 4)

/** A header or footer image; [isFirst] sets it below the status bar. */
internal data class ImageMenuItem(val navigationItem: ImageNavigationItem, val isFirst: Boolean = false) : AppMenuItem("image:${navigationItem.image}", 5)

/** The app's settings, when the menu configuration has no entry for them. */
internal object SettingsMenuItem : AppMenuItem("settings", 6, true) {
    /**
     * Selectable, so selecting this URL from anywhere else marks this row too.
     */
    override val url = "purple://app/settings"
}

/** Goes back to the issue the reader shows. */
internal data class ShowCurrentIssueMenuItem(val menuItemData: MenuItemData) : AppMenuItem("show_current_issue", 7) {
    /**
     * Not selectable: choosing it opens its URL but never moves the mark.
     */
    override val url: String?
        get() = menuItemData.url
}

/** Space above the search field when no header image is there. */
internal object TopPlaceholderMenuItem : AppMenuItem("top_placeholder", 8)
