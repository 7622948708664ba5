package com.raltalor.purple.android.app

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.app.purple.web.WebFragment

/**
 * An activity of the app that shows web pages in-app: a web screen over its content, and the
 * container of its toolbar (for popups placed below it).
 */
abstract class PurpleActivity : AppCompatActivity() {

    /** The view holding the activity's toolbar, null when it has none. */
    open val toolbarContainer: View?
        get() = null

    /** Shows the web screen over the activity's content; back returns to what was shown. */
    open fun showWebFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** Opens the URL in a web screen of the app, with the given bars and context. */
    @Suppress("LongParameterList")
    open fun openWebUrl(
        url: String,
        allowOpenExternally: Boolean,
        showTitleBar: Boolean,
        showAppLogo: Boolean,
        showStatusBar: Boolean,
        showNavigation: Boolean,
        webFragmentContext: WebFragmentContext
    ) {
        showWebFragment(
            WebFragment.newInstanceWithContext(
                url, null, showTitleBar, showAppLogo, showStatusBar, showNavigation, allowOpenExternally, false, webFragmentContext
            )
        )
    }
}
