package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.component.PresenterActivity

/**
 * Base of the reader's screens: injected when attached (before onCreate), drops what it holds of
 * its view with the view, and takes the reader activity's new intents and back presses.
 */
abstract class BaseStorytellingFragment : Fragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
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
        onViewDestroyed()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (view != null) {
            onSaveViewState(outState)
        }
    }

    /** A new intent reached the reader activity (a bookmark to open, for instance). */
    open fun onNewIntent(intent: Intent) {
    }

    /** The back button was pressed while this screen is shown. */
    open fun onBackPressed() {
    }

    /** Opens a bookmark that this screen cannot show itself. */
    protected fun bookmarkRouter(): BookmarkRouter =
        BookmarkRouter((requireActivity() as PresenterActivity))

    open fun getTrackingParams(): Map<String, String> = emptyMap()

    /** Whether this screen has something to go back to before the reader closes. */
    open fun canGoBack(): Boolean = false

    open fun getScreenConfig(): ScreenConfig? = null

    /**
     * Opens bookmarks through the reader activity's [com.raltalor.purple.android.component.AppComponentGraph].
     */
    class BookmarkRouter(private val presenterActivity: PresenterActivity) {
        fun handle(bookmark: Bookmark) {
            presenterActivity.componentGraph.openBookmark(bookmark)
        }
    }
}
