package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.component.PresenterActivity
import com.raltalor.purple.android.util.ToolbarProvider

/**
 * Base of the reader's screens: injected when attached (before onCreate), drops what it holds of
 * its view with the view, and takes the reader activity's new intents and back presses; the
 * current issue's screen also shows or hides the action bar's back and home controls.
 */
abstract class BaseStorytellingFragment : Fragment(), ToolbarProvider {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injected right after super.onAttach, so the members are ready before onCreate runs.
        injectDependencies(context)
    }

    /** Injects the screen's members from the reader's components. */
    protected abstract fun injectDependencies(context: Context)

    /** The view is gone: the screen drops its references to it. */
    protected open fun onViewDestroyed() {
    }

    /** Saves the state of the screen's view. */
    protected open fun onSaveViewState(outState: Bundle) {
    }

    override fun onDestroyView() {
        // Subclasses drop their view references before the framework tears the view down.
        onViewDestroyed()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Fragments can save state without a view, for example while on the back stack, so view
        // state is saved only when a view exists.
        if (view != null) {
            onSaveViewState(outState)
        }
    }

    /** A new intent reached the reader activity (a bookmark to open, for instance): the screen's own screens take it too. */
    open fun onNewIntent(intent: Intent) {
        // Forwards only while the fragment is attached, because childFragmentManager throws on a
        // detached fragment. Nested screens forward the intent further down in turn.
        if (isAdded) {
            childFragmentManager.fragments.filterIsInstance<BaseStorytellingFragment>().forEach { it.onNewIntent(intent) }
        }
    }

    /** The back button was pressed while this screen is shown. */
    open fun onBackPressed() {
    }

    /** Opens a bookmark that this screen cannot show itself. */
    protected fun bookmarkRouter(): BookmarkRouter =
        BookmarkRouter(requireActivity() as PresenterActivity)

    /**
     * By default a screen adds no tracking parameters.
     */
    open fun getTrackingParams(): Map<String, String> = emptyMap()

    /** Whether this screen has something to go back to before the reader closes: a screen stacked over it. */
    open fun canGoBack(): Boolean = isAdded && childFragmentManager.backStackEntryCount > 0

    /**
     * By default a screen has no screen configuration of its own.
     */
    override fun getScreenConfig(): ScreenConfig? = null

    /** Draws the content again (after the issue pager came to rest, for instance). */
    open fun refreshPage() {
        // This only redraws the view. It does nothing once the view is gone.
        view?.invalidate()
    }

    /** Shows or hides the action bar's back control while this screen is the current content. */
    fun setBackVisible(visible: Boolean) {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    /** Shows or hides the action bar's home control while this screen is the current content. */
    fun setHomeVisible(visible: Boolean) {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowHomeEnabled(visible)
    }

    /**
     * Opens bookmarks through the reader activity's [com.raltalor.purple.android.component.AppComponentGraph].
     */
    class BookmarkRouter(private val presenterActivity: PresenterActivity) {
        fun handle(bookmark: Bookmark) {
            // The router holds the activity, so keeping it beyond the screen also keeps the
            // activity alive.
            presenterActivity.componentGraph.openBookmark(bookmark)
        }
    }
}
