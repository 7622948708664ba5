package com.raltalor.purple.android.app

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.raltalor.purple.android.app.purple.web.WebFragment
import com.raltalor.purple.android.util.ToolbarProvider

/**
 * An activity of the app that shows web pages in-app: a web screen over its content, and the
 * container of its toolbar (for popups placed below it). It shows its action bar as the screen now
 * shown asks ([ToolbarProvider.getScreenConfig]), with a back control that leaves that screen.
 */
abstract class PurpleActivity : AppCompatActivity() {

    /** The screen whose bars are shown. */
    private var screen: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered recursively (true), so child fragments also trigger a refresh, e.g. a web
        // screen's page.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) = showBars(f)

            // Needed as well as resume. Screens are added over others, so the screen below stays
            // resumed and gets no new resume when the top one is removed.
            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) = showBars(f)
        }, true)
    }

    /** Shows the bars of the screen now shown, when it has changed or [changed] is that screen. */
    private fun showBars(changed: Fragment) {
        val shown = shownScreen()
        // Re-applies when the shown screen changed, or when that screen itself resumed, e.g. with
        // a new title.
        if (shown !== screen || changed === shown) {
            screen = shown
            applyScreenConfig((shown as? ToolbarProvider)?.getScreenConfig() ?: DEFAULT_SCREEN_CONFIG)
        }
    }

    /**
     * The screen on top of the activity's; one without a configuration of its own leaves it to the
     * screen it shows on top of its own, if any (the kiosk's onboarding, a web screen's page).
     */
    private fun shownScreen(): Fragment? {
        var shown: Fragment? = null
        var fragments = supportFragmentManager.fragments
        while (true) {
            // A fragment shown as a dialog is not a screen. If no child qualifies, the screen
            // found so far is returned, and without a config of its own the defaults apply.
            val top = fragments.lastOrNull { it is ToolbarProvider && !(it is DialogFragment && it.showsDialog) } ?: return shown
            shown = top
            // Stops at a screen with a config of its own. A screen that is no longer added is
            // taken as it is, and its children are not looked at.
            if ((top as ToolbarProvider).getScreenConfig() != null || !top.isAdded) return top
            fragments = top.childFragmentManager.fragments
        }
    }

    /** Shows or hides the action bar, with the screen's title (else the activity's) and a back control where it asks for one. */
    protected open fun applyScreenConfig(config: ScreenConfig) {
        // An activity without an action bar has nothing to set up.
        val actionBar = supportActionBar ?: return
        if (config.showTitleBar) actionBar.show() else actionBar.hide()
        // A null or empty title falls back to the activity's title.
        actionBar.title = config.title?.ifEmpty { null } ?: title
        // Every non-root screen gets the back control, even when showBackButton is false.
        actionBar.setDisplayHomeAsUpEnabled(config.showBackButton || !config.isRootScreen)
    }

    /** A screen with a toolbar handler of its own takes the back control. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        item.itemId == android.R.id.home && (screen as? Toolbar.OnMenuItemClickListener)?.onMenuItemClick(item) == true ||
            super.onOptionsItemSelected(item)

    /** The back control of a screen that does not take it goes back. */
    override fun onSupportNavigateUp(): Boolean {
        // Up acts like back, so the screen on top is popped from the back stack.
        onBackPressed()
        return true
    }

    /** The view holding the activity's toolbar, null when it has none. */
    open val toolbarContainer: View?
        get() = null

    /** Shows the web screen over the activity's content; back returns to what was shown. */
    open fun showWebFragment(fragment: Fragment) {
        // The screen is added over the content rather than replacing it, so the screen below keeps
        // its view and state.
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

    companion object {
        /** The bars of a screen without a configuration of its own: the action bar with the activity's title. */
        private val DEFAULT_SCREEN_CONFIG = ScreenConfig(true, false, false, null, true, true, true, true)
    }
}
