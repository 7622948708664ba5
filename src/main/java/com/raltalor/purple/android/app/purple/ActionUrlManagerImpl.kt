/*
 * Keeps the registered action URL handlers in a copy-on-write list, so handlers can be added or
 * removed while a URL or dialog result is being passed around without breaking that pass.
 */
package com.raltalor.purple.android.app.purple

import android.app.Application
import android.net.Uri
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.ActionUrlManager
import java.util.concurrent.CopyOnWriteArrayList
import mu.KLogging

/**
 * [ActionUrlManager] that asks its handlers, the latest added first, until one takes the URL.
 */
class ActionUrlManagerImpl(private val application: Application) : ActionUrlManager {

    private val handlers = CopyOnWriteArrayList<ActionUrlHandler>()

    override fun handleActionUrl(url: String): Boolean {
        val actionUrl = ActionUrl(Uri.parse(url))
        // Iterates a reversed copy, and any stops at the first handler that returns true, so a
        // later-added handler shadows earlier ones for the same URL.
        val handled = handlers.reversed().any { it.handleActionUrl(actionUrl) }
        if (!handled) {
            logger.info("No handler took action url {}", url)
        }
        return handled
    }

    override fun addActionUrlHandler(handler: ActionUrlHandler) {
        // Registering a handler twice leaves one entry.
        handlers.addIfAbsent(handler)
    }

    override fun removeActionUrlHandler(handler: ActionUrlHandler) {
        handlers.remove(handler)
    }

    override fun onDialogFragmentResult(fragment: DialogFragment, resultCode: Int) {
        handlers.forEach { it.onDialogFragmentResult(fragment, resultCode) }
    }

    companion object : KLogging()
}
