/*
 * RecyclerView holders for the side menu's rows, one class per kind of AppMenuItem. Each concrete
 * bind method first calls bindItem, which records the item on the holder; text rows also record it
 * on their AppMenuItemView and set its activated state, and unbind clears both. Text rows share
 * the menu_item layout and the click listener handed in. Images come from the app resources and
 * are decoded on the calling thread while binding.
 */
package com.raltalor.purple.android.app.purple.menu

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.status.ResourceManager
import java.io.File

/**
 * The holder of one menu row; it knows the item it shows while bound.
 */
internal abstract class MenuItemViewHolder<T : AppMenuItem>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null while the holder shows no item; only bindItem and unbind change it.
     */
    var item: T? = null
        private set

    open fun bindItem(item: T) {
        this.item = item
    }

    open fun unbind() {
        item = null
    }
}

/**
 * A clickable row with an icon and a title; the row of the selected item shows activated.
 */
internal abstract class TextMenuItemViewHolder<T : AppMenuItem>(
    layoutInflater: LayoutInflater,
    parent: ViewGroup?,
    clickListener: View.OnClickListener,
) : MenuItemViewHolder<T>(layoutInflater.inflate(LayoutIds.menu_item, parent, false)) {

    /**
     * requireViewById throws at construction if the inflated layout lacks this view.
     */
    protected val title: TextView = ViewCompat.requireViewById(itemView, ViewIds.menu_item_title)

    protected val icon: ImageView = ViewCompat.requireViewById(itemView, ViewIds.menu_item_icon)

    init {
        itemView.setOnClickListener(clickListener)
    }

    override fun bindItem(item: T) {
        super.bindItem(item)
        (itemView as AppMenuItemView).currentMenuItem = item
        // The selection is read only here, so a row shows a changed selection only after it is
        // bound again.
        itemView.isActivated = item.isSelected
    }

    /**
     * Clears the view's item first, so the view never keeps an item the holder has let go of.
     */
    override fun unbind() {
        (itemView as AppMenuItemView).currentMenuItem = null
        super.unbind()
    }
}

/** An entry of the menu configuration: its title in its font, and its icon, from the app resources. */
internal class DynamicMenuItemViewHolder(
    layoutInflater: LayoutInflater,
    parent: ViewGroup?,
    private val resourceManager: ResourceManager,
    clickListener: View.OnClickListener,
) : TextMenuItemViewHolder<DynamicMenuItem>(layoutInflater, parent, clickListener) {

    fun bind(item: DynamicMenuItem) {
        bindItem(item)
        val data = item.menuItemData
        title.text = data.title
        // With no font named, the default typeface is used instead of the one the recycled row
        // had.
        title.typeface = data.font?.let { resourceManager.getTypeface(it) } ?: Typeface.DEFAULT
        val iconFile: File? = resourceManager.findResourceFile(data.icon)
        // A missing icon file gives a null bitmap, which clears the icon a recycled row showed
        // before.
        icon.setImageBitmap(iconFile?.let(::decodeBitmap))
    }
}

internal class SettingsViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?, clickListener: View.OnClickListener) :
    TextMenuItemViewHolder<SettingsMenuItem>(layoutInflater, parent, clickListener) {

    fun bind(item: SettingsMenuItem) {
        bindItem(item)
        title.setText(StringResources.app_menu_settings)
    }
}

internal class ShowCurrentIssueViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?, clickListener: View.OnClickListener) :
    TextMenuItemViewHolder<ShowCurrentIssueMenuItem>(layoutInflater, parent, clickListener) {

    fun bind(item: ShowCurrentIssueMenuItem) {
        bindItem(item)
        title.setText(StringResources.app_menu_show_current_issue)
    }
}

/** A header or footer image from the app resources; the first row of the menu sits below the status bar. */
internal class ImageViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?, private val resourceManager: ResourceManager) :
    MenuItemViewHolder<ImageMenuItem>(layoutInflater.inflate(LayoutIds.menu_image, parent, false)) {

    fun bind(item: ImageMenuItem) {
        bindItem(item)
        val imageFile: File? = resourceManager.findResourceFile(item.navigationItem.image)
        (itemView as ImageView).setImageBitmap(imageFile?.let(::decodeBitmap))
        // Padding is set on every bind, so a recycled holder drops the status bar padding when its
        // new item is not first.
        itemView.setPadding(0, if (item.isFirst) statusBarHeight(itemView) else 0, 0, 0)
    }
}

internal class StatusBarSpacerViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?) :
    MenuItemViewHolder<StatusBarSpacerMenuItem>(layoutInflater.inflate(LayoutIds.menu_spacer, parent, false)) {

    init {
        // The height is fixed once, when the holder is created.
        itemView.layoutParams.height = statusBarHeight(itemView)
    }
}

internal class SeparatorViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?) :
    MenuItemViewHolder<SeparatorMenuItem>(layoutInflater.inflate(LayoutIds.menu_separator, parent, false))

internal class TopPlaceholderViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?) :
    MenuItemViewHolder<TopPlaceholderMenuItem>(layoutInflater.inflate(LayoutIds.menu_top_placeholder, parent, false))

/**
 * use closes the stream even if decoding throws; data that cannot be decoded gives null.
 */
private fun decodeBitmap(file: File): Bitmap? = file.inputStream().use { BitmapFactory.decodeStream(it) }

private fun statusBarHeight(view: View): Int {
    val resources = view.resources
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier returns 0 when the platform has no such dimension, which gives a height of 0.
    return if (id != 0) resources.getDimensionPixelSize(id) else 0
}
