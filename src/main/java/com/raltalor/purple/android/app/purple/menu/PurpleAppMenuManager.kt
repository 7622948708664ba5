/*
 * Keeps one Menu per live activity and a single current action URL, so a selection made in any
 * activity shows in every menu. setupMenu binds a new adapter to the drawer, subscribes to its
 * actions and reloads the configuration. Actions go to the ActionUrlManager and close the drawer.
 * A resource change reloads the configuration and rebuilds all menus on the main thread, and each
 * menu reselects the current URL.
 */
package com.raltalor.purple.android.app.purple.menu

import android.net.Uri
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.menu.AppMenu
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.status.ResourceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import javax.inject.Singleton
import mu.KLogging

/**
 * The app's side menu: sets up each activity's drawer menu from the app's menu configuration
 * (`app_menu.json` in the app resources), opens a chosen item's URL through the
 * [ActionUrlManager], hands a search on to the configuration's search URL, and marks the item of
 * the screen now shown in every menu.
 */
@Singleton
class PurpleAppMenuManager @Inject constructor(
    private val resourceManager: ResourceManager,
    private val actionUrlManager: ActionUrlManager,
) : AppMenuManager, AppResourcesManager.ResourcesChangeListener {

    /**
     * The last selected URL; menus built later select it too. Volatile, so reads on other threads
     * see the latest write.
     */
    @Volatile
    var currentActionUrl: String? = null
        private set

    /** The menus of the activities now alive. */
    private val menus = mutableListOf<Menu>()

    /**
     * Replaced on each setupMenu and on each resource change; empty until then.
     */
    private var appMenu = AppMenu()

    init {
        // Registered once, for the whole life of the singleton.
        resourceManager.addListener(this)
    }

    /**
     * Shows the side menu in the activity's drawer ([ViewIds.drawer_layout] with the list
     * [ViewIds.app_menu]) until [activity] is destroyed; the returned toggle opens and closes it
     * from the action bar.
     */
    fun setupMenu(activity: AppCompatActivity, hasShowCurrentIssue: Boolean): ActionBarDrawerToggle {
        val drawerLayout = ActivityCompat.requireViewById<DrawerLayout>(activity, ViewIds.drawer_layout)
        val menuList = ActivityCompat.requireViewById<RecyclerView>(activity, ViewIds.app_menu)
        val menu = Menu(AppMenuAdapter(activity, resourceManager), drawerLayout, hasShowCurrentIssue)
        menuList.layoutManager = LinearLayoutManager(activity)
        menuList.adapter = menu.adapter
        val menuActions = menu.adapter.menuActions.subscribe { onMenuAction(menu, it) }
        // On destroy the subscription ends and the menu leaves the list, so later selections and
        // rebuilds skip the destroyed activity's views.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                menuActions.dispose()
                menus -= menu
            }
        })
        menus += menu
        // Read again for each new activity, so the new menu reflects the current resources.
        appMenu = loadAppMenu()
        update(menu)

        val toggle = ActionBarDrawerToggle(activity, drawerLayout, StringResources.app_menu_open, StringResources.app_menu_close)
        drawerLayout.addDrawerListener(toggle)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // syncState aligns the toggle's indicator with whether the drawer is open right now.
        toggle.syncState()
        return toggle
    }

    override fun setCurrentActionUrl(actionUrl: String?) {
        selectItem(actionUrl)
    }

    override fun openUrl(url: String?) {
        selectItem(url)
    }

    override fun selectItem(url: String?) {
        currentActionUrl = url
        menus.forEach { select(it, url) }
    }

    private fun select(menu: Menu, url: String?) {
        // The first selectable item with a matching URL is selected; with no match, null is
        // passed.
        menu.adapter.selectItem(menu.adapter.items.firstOrNull { it.isSelectable && it.url == url })
    }

    private fun update(menu: Menu) {
        // The search field shows only when the configuration has a search URL.
        menu.adapter.updateMenu(appMenu, appMenu.searchUrl != null, menu.hasShowCurrentIssue)
        select(menu, currentActionUrl)
    }

    private fun onMenuAction(menu: Menu, action: AppMenuAdapter.MenuAction) {
        // An item with no URL does nothing but close the drawer, and a non-selectable one opens
        // its URL without changing the selection. A search for the phrase cats appends query=cats
        // to the configured search URL; with no search URL the phrase is dropped.
        when (action) {
            is AppMenuAdapter.MenuAction.Select -> action.appMenuItem.url?.let { url ->
                if (action.appMenuItem.isSelectable) {
                    selectItem(url)
                }
                actionUrlManager.handleActionUrl(url)
            }

            is AppMenuAdapter.MenuAction.Search -> appMenu.searchUrl?.let { searchUrl ->
                actionUrlManager.handleActionUrl(
                    Uri.parse(searchUrl).buildUpon().appendQueryParameter(SEARCH_QUERY_PARAMETER, action.phrase).build().toString()
                )
            }
        }
        // Closes the drawer of the menu the action came from, whatever the action was.
        menu.drawerLayout.closeDrawers()
    }

    private fun loadAppMenu(): AppMenu = try {
        // A missing menu file gives an empty menu; a file that cannot be read or parsed is logged
        // and also gives an empty menu.
        resourceManager.findResourceFile(MENU_FILE_NAME)?.let { AppMenu.parse(it.readText()) } ?: AppMenu()
    } catch (e: Exception) {
        logger.error(e) { "Could not read the menu configuration" }
        AppMenu()
    }

    /** Rebuilds the menus from the new resources, on the main thread. */
    override fun onAppResourcesChanged(changed: Boolean) {
        // Unchanged resources leave the menus as they are.
        if (changed) {
            // Menus are updated on the main thread, where the adapters and views live.
            AndroidSchedulers.mainThread().scheduleDirect {
                appMenu = loadAppMenu()
                menus.forEach { update(it) }
            }
        }
    }

    override fun onAppResourcesError(e: Exception) {}

    private class Menu(val adapter: AppMenuAdapter, val drawerLayout: DrawerLayout, val hasShowCurrentIssue: Boolean)

    companion object : KLogging() {
        const val MENU_FILE_NAME = "app_menu.json"
        const val SEARCH_QUERY_PARAMETER = "query"
    }
}
