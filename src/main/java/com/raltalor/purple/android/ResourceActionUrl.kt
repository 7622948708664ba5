package com.raltalor.purple.android

import android.net.Uri
import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.purple.web.DisplayMode
import com.raltalor.purple.android.util.routing.ActionUrlPatterns

/**
 * An action URL that opens one of the app's resources, `purple://app/resource/<path>?title=..`:
 * the resource's path, the screen's title, whether it shows in the app's screens or modal
 * (`display_mode=modal`), and the screen's options (`menu_button`, `share_button`,
 * `overflow_button`, `ignore_history`, each `true` or `false`).
 */
data class ResourceActionUrl(
    val resourcePath: String,
    val title: String?,
    val displayMode: DisplayMode,
    val menuButton: Boolean,
    val shareButton: Boolean,
    val overflowButton: Boolean,
    val ignoreHistory: Boolean,
) {
    companion object {
        @JvmStatic
        fun parse(actionUrl: ActionUrl): ResourceActionUrl {
            val uri = actionUrl.uri
            val matcher = ActionUrlPatterns.ACTION_OPEN_RESOURCE.matcher(uri.toString())
            // The pattern must match the whole URL string; any other action URL throws
            // IllegalArgumentException.
            require(matcher.matches()) { "No resource action url: $uri" }
            // The display_mode match ignores case, so MODAL also counts. A missing or other value
            // gives EMBEDDED.
            val displayMode = if ("modal".equals(uri.getQueryParameter("display_mode"), ignoreCase = true)) {
                DisplayMode.MODAL
            } else {
                DisplayMode.EMBEDDED
            }
            // The path is percent-decoded, e.g. "a%20b" becomes "a b". A missing option is false.
            // Uri.getBooleanQueryParameter reads "false" and "0" as false and any other value as
            // true.
            return ResourceActionUrl(
                resourcePath = Uri.decode(matcher.group(1)),
                title = uri.getQueryParameter("title"),
                displayMode = displayMode,
                menuButton = uri.getBooleanQueryParameter("menu_button", false),
                shareButton = uri.getBooleanQueryParameter("share_button", false),
                overflowButton = uri.getBooleanQueryParameter("overflow_button", false),
                ignoreHistory = uri.getBooleanQueryParameter("ignore_history", false),
            )
        }
    }
}
