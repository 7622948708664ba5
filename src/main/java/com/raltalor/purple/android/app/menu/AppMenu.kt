package com.raltalor.purple.android.app.menu

import org.json.JSONArray
import org.json.JSONObject

/**
 * The side menu's configuration, from the app resources' `app_menu.json`: the menu entries
 * ([items]), the images and search field above ([header]) and below them ([footer]), and the URL
 * a search is handed to ([searchUrl]; no search field without it).
 */
class AppMenu(
    val items: List<MenuItemData> = emptyList(),
    val header: NavigationGroup? = null,
    val footer: NavigationGroup? = null,
    val searchUrl: String? = null,
) {
    companion object {
        /** Reads the menu configuration's JSON; a group's item of unknown type is left out. */
        fun parse(json: String): AppMenu {
            val root = JSONObject(json)
            // A missing items array gives an empty menu. An entry that is not an object throws
            // JSONException.
            val items = root.optJSONArray("items").objects().map {
                // A field missing from the entry gives null.
                MenuItemData(it.optString("url", null), it.optString("title", null), it.optString("icon", null), it.optString("font", null))
            }
            // Without a search URL the menu shows no search field.
            return AppMenu(items, root.group("header"), root.group("footer"), root.optString("search", null))
        }

        /**
         * A missing group gives null. A present but empty array gives an empty group.
         */
        private fun JSONObject.group(name: String): NavigationGroup? = optJSONArray(name)?.let { array ->
            NavigationGroup(array.objects().mapNotNull {
                // A missing or unknown type drops the item. An image item without an image field
                // throws JSONException and fails the whole parse.
                when (it.optString("type")) {
                    "image" -> ImageNavigationItem(it.getString("image"))
                    "search" -> SearchNavigationItem
                    else -> null
                }
            })
        }

        /**
         * A null array reads as empty, so callers need no null check.
         */
        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
    }
}

/**
 * One entry of the side menu: its action URL, its title, and optionally an icon (an app resource
 * file) and a font (a font of the app's assets, by name).
 */
data class MenuItemData(
    var url: String? = null,
    var title: String? = null,
    var icon: String? = null,
    var font: String? = null,
)

/** The menu's header or footer: images and the search field, in order. */
class NavigationGroup(private val items: List<NavigationItem>) {
    fun getItems(): List<NavigationItem> = items
}

/** An item of the menu's header or footer. */
sealed class NavigationItem

/** An image of the menu's header or footer: an app resource file. */
data class ImageNavigationItem(val image: String) : NavigationItem()

/** The place of the menu's search field. */
object SearchNavigationItem : NavigationItem()
