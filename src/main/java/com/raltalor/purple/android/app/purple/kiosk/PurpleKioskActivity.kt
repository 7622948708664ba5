package com.raltalor.purple.android.app.purple.kiosk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import com.raltalor.purple.android.app.BookmarkOpener
import com.raltalor.purple.android.app.PurpleActivity
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.app.TransitionType
import com.raltalor.purple.android.app.bookmarks.Bookmark
import com.raltalor.purple.android.app.purple.AppComponentProvider
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.bookmarks.BookmarksActionUrlHandler
import com.raltalor.purple.android.app.purple.feedback.FeedbackActionUrlHandler
import com.raltalor.purple.android.app.purple.menu.PurpleAppMenuManager
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.app.purple.rating.RatingManager
import com.raltalor.purple.android.app.purple.status.AppStatusChecker
import com.raltalor.purple.android.app.purple.web.WebFragment
import com.raltalor.purple.android.core.WebFragmentHost
import com.raltalor.purple.android.kiosk.purple.PurpleKioskFragment
import com.raltalor.purple.android.kiosk.purple.KioskIssuesFragment
import com.raltalor.purple.android.kiosk.purple.ComponentProvider
import com.raltalor.purple.android.kiosk.purple.FragmentComponent
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/**
 * The kiosk's activity and the app's launcher: the kiosk context shows its screens here, beside the
 * app's side menu. It checks the app's status first, which may block the app or ask for an update,
 * and asks for a store review when it is time.
 */
class PurpleKioskActivity : PurpleActivity(), BookmarkOpener, ComponentProvider, WebFragmentHost {

    /**
     * Filled by the app component in onCreate; none of these can be read before that.
     */
    @Inject
    lateinit var appStatusChecker: AppStatusChecker

    @Inject
    lateinit var appMenuManager: PurpleAppMenuManager

    @Inject
    lateinit var feedbackActionUrlHandler: FeedbackActionUrlHandler

    @Inject
    lateinit var bookmarksActionUrlHandler: BookmarksActionUrlHandler

    @Inject
    lateinit var ratingManager: RatingManager

    private lateinit var appMenuToggle: ActionBarDrawerToggle

    private var statusCheck: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as AppComponentProvider).getAppComponent().inject(this)
        setContentView(LayoutIds.activity_kiosk)
        // Only on a fresh start. After recreation the fragment manager restores both fragments
        // itself, and adding them again would stack duplicates in the container.
        if (savedInstanceState == null) {
            // The issue list is the main screen; the onboarding (when due) lies over it.
            supportFragmentManager.beginTransaction().replace(ViewIds.fragment_container, KioskIssuesFragment.newInstance())
                .add(ViewIds.fragment_container, PurpleKioskFragment()).commit()
        }
        // applyScreenConfig and onOptionsItemSelected read this lateinit toggle, and reaching
        // either before this line throws.
        appMenuToggle = appMenuManager.setupMenu(this, false)
        feedbackActionUrlHandler.registerActionUrlHandler()
        bookmarksActionUrlHandler.registerActionUrlHandler()
        // The subscription is kept so that onDestroy can dispose of it.
        statusCheck = appStatusChecker.checkAppStatus(this)
        ratingManager.launchReviewIfNeeded(this)
    }

    /**
     * The toggle takes the home button press, which opens or closes the drawer. Every other item
     * goes to the base activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        appMenuToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    /** The app menu's control stands on the kiosk's root screens, where no back control is asked for. */
    override fun applyScreenConfig(config: ScreenConfig) {
        super.applyScreenConfig(config)
        // With the drawer indicator off, the toggle shows the up arrow instead. Home-as-up stays
        // enabled so that one of the two is always shown.
        appMenuToggle.isDrawerIndicatorEnabled = config.isRootScreen && !config.showBackButton
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** Opens the reader at the bookmark's page of its issue. */
    override fun openBookmark(bookmark: Bookmark) {
        // A bookmark without an issue opens nothing.
        val issueId = bookmark.issueId ?: return
        // The reader gets this single issue, and the page id starts it at the bookmarked page.
        startActivity(PurplePresenterActivity.createIntent(this, listOf(issueId), bookmark.pageId, null, TransitionType.FADE))
    }

    /** Shows a web screen's page title in the action bar. */
    override fun updateTitle(title: String) {
        supportActionBar?.title = title
    }

    /** Shows the channel screen's publication in the action bar. */
    override fun onPublicationSelected(name: String) = updateTitle(name)

    /** The activity's header: the action bar. */
    override fun getHeaderView(): View = findViewById(androidx.appcompat.R.id.action_bar_container)

    /** Shows the web page as a kiosk screen. */
    override fun openUrl(url: String, allowOpenExternal: Boolean, showTitleBar: Boolean, showAppLogo: Boolean, showStatusBar: Boolean, showControls: Boolean) =
        showWebFragment(WebFragment.newInstance(url, null, showTitleBar, showAppLogo, showStatusBar, showControls, allowOpenExternal))

    /**
     * Web pages are shown by the kiosk context, not placed in this activity's container.
     */
    override fun showWebFragment(fragment: WebFragment) = (application as KioskApp).kioskContext.showFragment(fragment)

    /** The kiosk's screens shown here take their component from the kiosk. */
    override fun provideFragmentComponent(): FragmentComponent =
        ((application as KioskApp).kioskContext as ComponentProvider).provideFragmentComponent()

    override fun onDestroy() {
        // Disposed before super so that the status check no longer acts on this activity once it
        // is destroyed.
        statusCheck?.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * Lets Java callers write PurpleKioskActivity.createIntent(context).
         */
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, PurpleKioskActivity::class.java)
    }
}
