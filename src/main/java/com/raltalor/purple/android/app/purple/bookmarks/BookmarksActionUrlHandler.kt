/*
 * Once registered with the ActionUrlManager, claims the bookmarks action URL and shows the
 * bookmarks fragment through the kiosk context.
 */
package com.raltalor.purple.android.app.purple.bookmarks

import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.core.KioskContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Opens the bookmarks screen in the kiosk activity for the menu's action URL
 * `purple://app/bookmarks/open`.
 */
@Singleton
class BookmarksActionUrlHandler @Inject constructor(
    private val actionUrlManager: ActionUrlManager,
    private val kioskContext: KioskContext
) : ActionUrlHandler {

    /**
     * Must be called before the handler receives any URL; creating the handler alone does not
     * register it.
     */
    fun registerActionUrlHandler() {
        actionUrlManager.addActionUrlHandler(this)
    }

    override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val uri = actionUrl.uri
        if (uri.scheme != "purple" || uri.host != "app" || uri.path != "/bookmarks/open") {
            return false
        }
        kioskContext.showFragment(BookmarksFragment.newInstance())
        return true
    }
}
