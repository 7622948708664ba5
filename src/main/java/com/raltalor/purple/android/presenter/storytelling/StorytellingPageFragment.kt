package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.storytellingengine.android.StorytellingPageView
import com.raltalor.purple.storytellingengine.android.widget.stage.JumpToElementAlignment
import scripting.engine.android.runtime.api.ScriptContext
import java.io.File

/**
 * One page of an issue in the reader, shown through the storytelling engine from the package
 * folder; its host (a [PageFragmentListener] parent) hears of its attachment, its coming into view
 * and its widgets' actions.
 */
class StorytellingPageFragment : Fragment() {

    /**
     * Rebuilt from the arguments the Builder wrote, so it survives the fragment being recreated. A
     * missing titles map reads as empty, a missing page index as 0, and a missing flag as false.
     */
    val content: Content by lazy {
        with(requireArguments()) {
            @Suppress("UNCHECKED_CAST")
            Content(
                id = getString(ARG_ID),
                alias = getString(ARG_ALIAS),
                url = getString(ARG_URL),
                pageIndex = getInt(ARG_PAGE_INDEX),
                isExcludeFromPaging = getBoolean(ARG_EXCLUDED),
                sharing = getString(ARG_SHARING),
                titles = (getSerializable(ARG_TITLES) as? HashMap<String, String>).orEmpty(),
                customData = getString(ARG_CUSTOM_DATA)
            )
        }
    }

    /**
     * Made on first use from the page's id, then kept for the fragment's life.
     */
    val scriptContext: ScriptContext by lazy { ScriptContext(content.id) }

    private var pageView: StorytellingPageView? = null

    /**
     * A jump asked for before the view exists. Only the latest one is kept.
     */
    private var pendingJump: Pair<String?, JumpToElementAlignment>? = null

    /**
     * Whether the page was in view at the last check, so the host hears only of the change into
     * view.
     */
    private var isInView = false

    /**
     * Read on each use. Only a parent fragment that implements the listener is told anything;
     * otherwise the calls are skipped.
     */
    private val listener: PageFragmentListener?
        get() = parentFragment as? PageFragmentListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener?.onPageFragmentAttached(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val arguments = requireArguments()
        // A missing folder becomes an empty path, a missing URL an empty string, and a missing
        // background colour 0.
        return StorytellingPageView(
            inflater.context,
            File(arguments.getString(ARG_FOLDER).orEmpty()),
            content.url.orEmpty(),
            arguments.getInt(ARG_BACKGROUND_COLOR)
        ) { action -> listener?.onStorytellingAction(action) }.also { view ->
            pageView = view
            // An embedded page is as tall as its content, not the screen.
            if (arguments.getBoolean(ARG_EMBEDDED)) {
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // A page that does not scroll still takes taps (its links), not drags.
            if (!arguments.getBoolean(ARG_SCROLLABLE, true)) {
                view.isVerticalScrollBarEnabled = false
                view.overScrollMode = View.OVER_SCROLL_NEVER
                // Consuming moves blocks drags, so the page never scrolls, while downs and ups
                // still reach it for taps. A page built without scrollable() does scroll, since
                // the flag defaults to true.
                view.setOnTouchListener { _, event -> event.actionMasked == MotionEvent.ACTION_MOVE }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pendingJump?.let { (elementId, alignment) ->
            pendingJump = null
            // Cleared first so the queued jump runs once, and posted so it runs after
            // onViewCreated returns.
            view.post { jumpToElement(elementId, alignment) }
        }
    }

    override fun onDestroyView() {
        // Dropping the view makes later jumps queue rather than reach a destroyed view.
        pageView = null
        super.onDestroyView()
    }

    /** Scrolls the page to the element (its top when there is none); queued until the page is shown. */
    fun jumpToElement(elementId: String?, alignment: JumpToElementAlignment) {
        val view = pageView
        if (view == null) {
            pendingJump = elementId to alignment
        } else {
            view.jumpToElement(elementId, alignment)
        }
    }

    /** Tells the host when the page has come into view (the rect is scratch space). */
    fun checkVisibility(rect: Rect) {
        val view = view ?: return
        // In view when at least half the page's width is on screen; for example, a 1080 px page
        // needs 540 px visible.
        val visible = view.getGlobalVisibleRect(rect) && rect.width() * 2 >= view.width
        if (visible && !isInView) {
            listener?.onPageFragmentChanged(this)
        }
        // Updated on every check, so after leaving view the next entry notifies again.
        isInView = visible
    }

    /** Sets up a page: its content, background colour and whether it belongs to a preview. */
    class Builder {
        /**
         * Copied into each built fragment, so one Builder can build several pages without them
         * sharing a bundle.
         */
        private val arguments = Bundle()

        fun content(content: Content) = apply {
            arguments.putString(ARG_ID, content.id)
            arguments.putString(ARG_ALIAS, content.alias)
            arguments.putString(ARG_URL, content.url)
            arguments.putInt(ARG_PAGE_INDEX, content.pageIndex)
            arguments.putBoolean(ARG_EXCLUDED, content.isExcludeFromPaging)
            arguments.putString(ARG_SHARING, content.sharing)
            // Copied into a HashMap, which the Bundle serialises and the page casts back.
            arguments.putSerializable(ARG_TITLES, HashMap(content.titles))
            arguments.putString(ARG_CUSTOM_DATA, content.customData)
        }

        fun backgroundColor(color: Int) = apply { arguments.putInt(ARG_BACKGROUND_COLOR, color) }

        fun preview(preview: Boolean) = apply { arguments.putBoolean(ARG_PREVIEW, preview) }

        fun scrollable(scrollable: Boolean) = apply { arguments.putBoolean(ARG_SCROLLABLE, scrollable) }

        /** The page sits inside another screen, sized by its content. */
        fun embedded(embedded: Boolean) = apply { arguments.putBoolean(ARG_EMBEDDED, embedded) }

        /** The package folder the page's files are in. */
        fun folder(folder: File) = apply { arguments.putString(ARG_FOLDER, folder.path) }

        fun build() = StorytellingPageFragment().apply { arguments = Bundle(this@Builder.arguments) }
    }

    companion object {
        private const val ARG_ID = "ARG_ID"
        private const val ARG_ALIAS = "ARG_ALIAS"
        private const val ARG_URL = "ARG_URL"
        private const val ARG_PAGE_INDEX = "ARG_PAGE_INDEX"
        private const val ARG_EXCLUDED = "ARG_EXCLUDED"
        private const val ARG_SHARING = "ARG_SHARING"
        private const val ARG_TITLES = "ARG_TITLES"
        private const val ARG_CUSTOM_DATA = "ARG_CUSTOM_DATA"
        private const val ARG_BACKGROUND_COLOR = "ARG_BACKGROUND_COLOR"
        private const val ARG_PREVIEW = "ARG_PREVIEW"
        private const val ARG_FOLDER = "ARG_FOLDER"
        private const val ARG_SCROLLABLE = "ARG_SCROLLABLE"
        private const val ARG_EMBEDDED = "ARG_EMBEDDED"
    }
}
