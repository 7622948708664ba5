package com.raltalor.purple.android.core

import com.raltalor.purple.android.app.purple.web.WebFragment

/** The activity that shows web pages in the app: it shows the page's [WebFragment] as a screen. */
interface WebFragmentHost {
    /**
     * Called with the page's fragment, whichever page it holds.
     */
    fun showWebFragment(fragment: WebFragment)
}
