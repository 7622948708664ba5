/*
 * Drives the menu list. updateMenu builds a flat list of rows from an AppMenu's header, main items
 * and footer, diffs it against the current list and hands the changes to RecyclerView. Each row's
 * viewType picks a holder in onCreateViewHolder, and onBindViewHolder casts the row to the type
 * that holder expects. Clicks from holders given clickListener and queries from the search holder
 * go into one PublishSubject, which callers observe through menuActions. One row at a time can be
 * marked selected. A selected dynamic row moves to the rebuilt row with the same url.
 */
package com.raltalor.purple.android.app.purple.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.app.menu.AppMenu
import com.raltalor.purple.android.app.menu.ImageNavigationItem
import com.raltalor.purple.android.app.menu.MenuItemData
import com.raltalor.purple.android.app.menu.SearchNavigationItem
import com.raltalor.purple.android.app.purple.status.ResourceManager
import com.raltalor.purple.android.links.url.Patterns
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class AppMenuAdapter(context: Context, private val appResourcesManager: ResourceManager) : RecyclerView.Adapter<MenuItemViewHolder<*>>() {

    /**
     * Events sent through menuActions: Select for a clicked row, Search for a submitted phrase.
     */
    sealed class MenuAction {
        data class Select(val appMenuItem: AppMenuItem) : MenuAction()
        data class Search(val phrase: String) : MenuAction()
    }

    private val layoutInflater = LayoutInflater.from(context)

    private val menuItems = mutableListOf<AppMenuItem>()

    /**
     * Returns the backing list itself as a read-only view, so it reflects later updateMenu calls.
     */
    val items: List<AppMenuItem>
        get() = menuItems

    /**
     * The row currently marked selected, or null when none. updateMenu swaps it for the matching
     * new dynamic row.
     */
    private var selectedItem: AppMenuItem? = null

    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Every view given this listener must be an AppMenuItemView. A view without a
            // currentMenuItem emits nothing.
            with(view as AppMenuItemView) {
                currentMenuItem?.let { menuActionSubject.onNext(MenuAction.Select(it)) }
            }
        }

    }

    private val menuActionSubject = PublishSubject.create<MenuAction>()

    /**
     * hide() stops subscribers from casting back to the subject and pushing events themselves.
     */
    val menuActions: Observable<MenuAction>
        get() = menuActionSubject.hide()

    /**
     * Has the same effect as selectItem(null): unmarks the row, redraws it and forgets it.
     */
    fun clearSelection() {
        selectedItem?.let {
            it.setSelected(false)
            notifyItemChanged(menuItems.indexOf(it))
            selectedItem = null
        }
    }

    override fun onBindViewHolder(holder: MenuItemViewHolder<*>, position: Int) {
        // Each cast holds only while every row's viewType maps to the holder created for it below.
        when (holder) {
            is DynamicMenuItemViewHolder -> holder.bind(menuItems[position] as DynamicMenuItem)
            is AppMenuSearchViewHolder -> holder.bind(menuItems[position] as SearchMenuItem)
            is StatusBarSpacerViewHolder -> holder.bindItem(menuItems[position] as StatusBarSpacerMenuItem)
            is SeparatorViewHolder -> holder.bindItem(menuItems[position] as SeparatorMenuItem)
            is ImageViewHolder -> holder.bind(menuItems[position] as ImageMenuItem)
            is TopPlaceholderViewHolder -> holder.bindItem(menuItems[position] as TopPlaceholderMenuItem)
            is SettingsViewHolder -> holder.bind(menuItems[position] as SettingsMenuItem)
            is ShowCurrentIssueViewHolder -> holder.bind(menuItems[position] as ShowCurrentIssueMenuItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder<*> {
        // These numbers must match the viewType values of the row types. Any other value throws
        // IllegalStateException.
        return when (viewType) {
            1 -> DynamicMenuItemViewHolder(layoutInflater, parent, appResourcesManager, clickListener)
            2 -> AppMenuSearchViewHolder(layoutInflater, parent, menuActionSubject)
            3 -> StatusBarSpacerViewHolder(layoutInflater, parent)
            4 -> SeparatorViewHolder(layoutInflater, parent)
            5 -> ImageViewHolder(layoutInflater, parent, appResourcesManager)
            6 -> SettingsViewHolder(layoutInflater, parent, clickListener)
            7 -> ShowCurrentIssueViewHolder(layoutInflater, parent, clickListener)
            8 -> TopPlaceholderViewHolder(layoutInflater, parent)
            else -> error("Unknown viewType: $viewType")
        }
    }

    override fun onViewRecycled(holder: MenuItemViewHolder<*>) {
        holder.unbind()
    }

    fun updateMenu(appMenu: AppMenu, searchEnabled: Boolean, hasShowCurrentIssue: Boolean) {
        val dynamicMenuItemDatas = appMenu.items

        val newMenuItems = mutableListOf<AppMenuItem>()
        // The spacer is always the first row.
        newMenuItems += StatusBarSpacerMenuItem
        appMenu.header?.let {
            var hasSearch = false
            var hasImage = false
            it.getItems().forEach {
                when (it) {
                    is ImageNavigationItem -> {
                        newMenuItems += ImageMenuItem(it, newMenuItems.isEmpty())
                        hasImage = true
                    }

                    is SearchNavigationItem -> {
                        if (searchEnabled) {
                            newMenuItems += SearchMenuItem
                            hasSearch = true
                        }
                    }
                }
            }

            // A header with a search row but no image gets a placeholder before the last row, so
            // [spacer, search] becomes [spacer, placeholder, search].
            if (!hasImage && hasSearch) {
                newMenuItems.add(newMenuItems.size - 1, TopPlaceholderMenuItem)
            }
        } ?: run {
            // Without a header, the placeholder always comes before the optional search row.
            newMenuItems += TopPlaceholderMenuItem
            if (searchEnabled) {
                newMenuItems += SearchMenuItem
            }
        }

        if (hasShowCurrentIssue) {
            val menuItemData = MenuItemData().apply {
                // This row's data is built here with a fixed action url, not taken from appMenu.
                url = "pkapp:action/presentCurrentIssue"
            }
            newMenuItems += ShowCurrentIssueMenuItem(menuItemData)
            newMenuItems += SeparatorMenuItem
        }

        val dynamicMenuItems = mutableListOf<DynamicMenuItem>().apply {
            dynamicMenuItemDatas.forEach {
                add(DynamicMenuItem(it))
            }
        }

        selectedItem?.let {
            // unfortunately, we cannot just keep the old selectedItem instance, since this could be a different instance of the same item
            if (it is DynamicMenuItem) {
                // Each new row whose url matches takes over the old selected flag. If several
                // match, the last one becomes selectedItem.
                dynamicMenuItems.forEach { dynamicMenuItem ->
                    if (dynamicMenuItem.menuItemData.url == it.menuItemData.url) {
                        dynamicMenuItem.setSelected(it.isSelected)
                        selectedItem = dynamicMenuItem
                    }
                }
            }
        }
        newMenuItems += dynamicMenuItems

        // A settings row is added unless some main item's url matches the settings pattern. A null
        // url is tested as an empty string.
        val hasSettingsItem = appMenu.items.any { Patterns.EXPLAINED_SETTINGS_URL.matcher(it.url.orEmpty()).matches() }
        if (!hasSettingsItem) {
            newMenuItems += SettingsMenuItem
        }
        // Footer images and search rows follow the header rules, without the placeholder step.
        appMenu.footer?.let {
            it.getItems().forEach {
                when (it) {
                    is ImageNavigationItem -> {
                        newMenuItems += ImageMenuItem(it)
                    }

                    is SearchNavigationItem -> {
                        if (searchEnabled) {
                            newMenuItems += SearchMenuItem
                        }
                    }
                }
            }
        }

        // The callback reads the old list, so the diff must be computed before menuItems is
        // replaced. Rows are the same row when their ids match. Equal ids with unequal contents
        // become a change notification.
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getNewListSize(): Int {
                return newMenuItems.size
            }

            override fun getOldListSize(): Int {
                return menuItems.size
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return menuItems[oldItemPosition] == newMenuItems[newItemPosition]
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return menuItems[oldItemPosition].id == newMenuItems[newItemPosition].id
            }
        })

        // The list is swapped before dispatching, so getItemCount and binding see the new rows
        // when RecyclerView applies the updates.
        menuItems.clear()
        menuItems += newMenuItems
        diffResult.dispatchUpdatesTo(this)
    }

    fun selectItem(item: AppMenuItem?) {
        // null?.isSelectable is null, so a null item passes and clears the selection. Reselecting
        // the current row, or picking a non-selectable one, does nothing.
        if (selectedItem == item || item?.isSelectable == false) {
            return
        }

        // Only the rows whose state changes are redrawn, located by their index in menuItems.
        selectedItem?.let {
            it.setSelected(false)
            notifyItemChanged(menuItems.indexOf(it))
        }
        item?.let {
            it.setSelected(true)
            notifyItemChanged(menuItems.indexOf(it))
        }
        selectedItem = item
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    /**
     * Each row carries its own viewType, which onCreateViewHolder maps to a holder.
     */
    override fun getItemViewType(position: Int): Int {
        return menuItems[position].viewType
    }
}
