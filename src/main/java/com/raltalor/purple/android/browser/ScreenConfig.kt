package com.raltalor.purple.android.browser

import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.purple.web.DisplayMode

/**
 * How a web page opened by an action URL is shown: embedded or modal, and with which bars. The
 * URL's query says so (`displayMode=embedded|modal`, `titleBar`, `appLogo`, `statusBar`,
 * `navigation` as true/false); what it leaves out takes the defaults.
 */
class ScreenConfig(
    val displayMode: DisplayMode,
    val isShowTitleBar: Boolean,
    val isShowAppLogo: Boolean,
    val isShowStatusBar: Boolean,
    val isShowNavigation: Boolean
) {
    companion object {
        /**
         * The screen the action URL asks for; [defaultEmbedded] and [defaultShowBars] stand where
         * the URL does not say.
         */
        @JvmStatic
        fun fromActionUrl(actionUrl: ActionUrl, defaultEmbedded: Boolean, defaultShowBars: Boolean): ScreenConfig {
            val uri = actionUrl.uri
            // Only "true", in any case, reads as true; any other value reads as false. Only a
            // missing parameter takes defaultShowBars.
            fun flag(name: String) = uri.getQueryParameter(name)?.toBoolean() ?: defaultShowBars
            // Lowercased, so "Modal" matches too. An unknown or missing mode takes the default.
            val mode = when (uri.getQueryParameter("displayMode")?.lowercase()) {
                "embedded" -> DisplayMode.EMBEDDED
                "modal" -> DisplayMode.MODAL
                else -> if (defaultEmbedded) DisplayMode.EMBEDDED else DisplayMode.MODAL
            }
            return ScreenConfig(mode, flag("titleBar"), flag("appLogo"), flag("statusBar"), flag("navigation"))
        }
    }
}
