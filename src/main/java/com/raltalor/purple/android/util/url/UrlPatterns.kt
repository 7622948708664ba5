package com.raltalor.purple.android.util.url

import java.util.regex.Pattern

/** Patterns of the action URLs the kiosk's screens handle themselves. */
object UrlPatterns {

    /** Opens a publication (group 1: its id); the channel screen scrolls to a channel publication it shows. */
    @JvmField
    val CHANNEL_URL_PATTERN: Pattern = Pattern.compile("purple://kiosk/publication/([^/?#]+)/open")
}
