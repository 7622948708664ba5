package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.app.ScreenConfig

/**
 * Base of a reader screen that shows one content (issue or package) inside the multi-issue pager:
 * injected when attached, hands new intents on to its content and shows or hides the action bar's
 * back and home controls while it is the current content.
 */
abstract class ContentBaseFragment : Fragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        injectDependencies(context)
    }

    /** Injects the screen's members from the reader's components. */
    protected abstract fun injectDependencies(context: Context)

    /** The view is gone: the screen drops its references to it. */
    protected open fun onViewDestroyed() {
    }

    override fun onDestroyView() {
        onViewDestroyed()
        super.onDestroyView()
    }

    open fun getScreenConfig(): ScreenConfig? = null

    /** Whether a screen is stacked over the content, to go back from. */
    open fun canGoBack(): Boolean = isAdded && childFragmentManager.backStackEntryCount > 0

    /** A new intent reached the reader activity: the content's own screens take it. */
    open fun onNewIntent(intent: Intent) {
        if (isAdded) {
            childFragmentManager.fragments.filterIsInstance<BaseStorytellingFragment>().forEach { it.onNewIntent(intent) }
        }
    }

    /** Draws the content again (after the issue pager came to rest, for instance). */
    open fun refreshPage() {
        view?.invalidate()
    }

    fun setBackVisible(visible: Boolean) {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    fun setHomeVisible(visible: Boolean) {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowHomeEnabled(visible)
    }
}
