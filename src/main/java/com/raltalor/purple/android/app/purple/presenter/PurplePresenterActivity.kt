package com.raltalor.purple.android.app.purple.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.NavigationManager
import com.raltalor.purple.android.app.PurpleActivity
import com.raltalor.purple.android.app.SettingsManager
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.UserManager
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.app.metadata.MetadataManager
import com.raltalor.purple.android.app.purple.AppComponentProvider
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.bookmarks.PurpleBookmarkManager
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.tracking.TrackingManager
import com.raltalor.purple.android.component.AppComponentGraph
import com.raltalor.purple.android.component.BaseActivityCallbacks
import com.raltalor.purple.android.component.PresenterActivity
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.presenter.storytelling.MultiIssueFragment
import com.raltalor.purple.android.presenter.storytelling.PresenterActivityModule
import com.raltalor.purple.android.presenter.storytelling.StorytellingPresenterProvider
import javax.inject.Inject

/**
 * The reader's activity: shows the given issues in a [MultiIssueFragment], starting at the initial
 * issue (and page) if one is given, through its component graph ([PurplePresenterImpl]) on the
 * app's services. A new intent with a bookmark goes to the shown issues, or to a new reader. Back
 * closes what stands over the issues, and at the first level returns to the kiosk.
 */
class PurplePresenterActivity : PurpleActivity(), PresenterActivity, NavigationManager, BaseActivityCallbacks {

    @Inject
    lateinit var appMenuManager: AppMenuManager

    @Inject
    lateinit var actionUrlManager: ActionUrlManager

    @Inject
    lateinit var appConfigurationManager: AppConfigurationManager

    @Inject
    lateinit var settingsManager: SettingsManager

    @Inject
    lateinit var trackingManager: TrackingManager

    @Inject
    lateinit var bookmarkManager: PurpleBookmarkManager

    @Inject
    lateinit var userManager: UserManager

    @Inject
    lateinit var kioskContext: KioskContext

    @Inject
    lateinit var metadataManager: MetadataManager

    override lateinit var componentGraph: AppComponentGraph
        private set

    /** The content presenter this reader shows, as the app's presenter manager names it. */
    private val contentPresenter by lazy { componentGraph.getContentPresenter() }

    /**
     * The first call resolves contentPresenter lazily, so componentGraph must already be set.
     */
    override fun getMetadata(): Map<String, String> = contentPresenter.getMetadata()

    override fun getPresenterName(): String = contentPresenter.getPresenterName()

    override fun onCreate(savedInstanceState: Bundle?) {
        val appComponent = (application as AppComponentProvider).getAppComponent()
        // Injected before the graph is built, because the graph takes these fields.
        appComponent.inject(this)
        componentGraph = PurplePresenterImpl(
            this, appMenuManager, actionUrlManager, appConfigurationManager, settingsManager,
            PresenterTrackingAdapter(trackingManager), this, bookmarkManager, StorytellingPresenterProvider(appComponent),
            userManager, kioskContext, metadataManager, appComponent
        )
        // The fragments come back with the activity, so they find the component graph in place.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_presenter)
        // Only on a fresh start; a recreated activity gets its reader fragment back from the
        // fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.presenter_container, MultiIssueFragment())
                .commit()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return this newest intent.
        setIntent(intent)
        val fragment = supportFragmentManager.findFragmentById(R.id.presenter_container) as? MultiIssueFragment
        if (fragment != null) {
            fragment.onNewIntent(intent)
        } else {
            // With no reader fragment, only a bookmark in the intent is acted on.
            intent.getParcelableExtra<Bookmark>(EXTRA_BOOKMARK)?.let { componentGraph.openBookmark(it) }
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.presenter_container) as? MultiIssueFragment
        when {
            // Back first pops the activity's back stack, then the reader's child screens, and only
            // then leaves for the kiosk.
            supportFragmentManager.backStackEntryCount > 0 -> super.onBackPressed()
            fragment != null && fragment.childFragmentManager.backStackEntryCount > 0 -> fragment.popChildFragment()
            else -> {
                // The kiosk is shown, then this reader finishes.
                componentGraph.showKiosk()
                finish()
            }
        }
    }

    companion object {
        /**
         * The same key the presenter module reads.
         */
        const val EXTRA_ISSUE_IDS = PresenterActivityModule.EXTRA_ISSUE_IDS
        const val EXTRA_INITIAL_ISSUE_ID = "EXTRA_INITIAL_ISSUE_ID"
        /**
         * This key's string differs in case from its neighbours; readers must use exactly this
         * value.
         */
        const val EXTRA_PAGE_ID = "extra_initial_page_id"
        const val EXTRA_TRANSITION_TYPE = "EXTRA_TRANSITION_TYPE"
        private const val EXTRA_BOOKMARK = "EXTRA_BOOKMARK"

        /**
         * Without a page id, the reader opens at its usual start.
         */
        @JvmStatic
        fun createIntent(context: Context, issueIds: List<String>, contentExtras: Bundle?, transitionType: TransitionType): Intent =
            createIntent(context, issueIds, null, contentExtras, transitionType)

        /**
         * The reader for the issues; with a page id it starts at that page of the first issue. The
         * content extras (the initial issue and page index, for instance) go into the intent.
         */
        @JvmStatic
        fun createIntent(context: Context, issueIds: List<String>, pageId: String?, contentExtras: Bundle?, transitionType: TransitionType): Intent {
            // NEW_TASK lets a non-activity context start the reader.
            val intent = Intent(context, PurplePresenterActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putStringArrayListExtra(EXTRA_ISSUE_IDS, ArrayList(issueIds))
                .putExtra(EXTRA_TRANSITION_TYPE, transitionType.name)
            if (pageId != null) {
                // The page id refers to the first issue. An empty issue list with a page id throws
                // here.
                intent.putExtra(EXTRA_INITIAL_ISSUE_ID, issueIds.first())
                intent.putExtra(EXTRA_PAGE_ID, pageId)
            }
            // Added last, so content extras with the same keys overwrite the values set above.
            contentExtras?.let { intent.putExtras(it) }
            return intent
        }
    }
}
