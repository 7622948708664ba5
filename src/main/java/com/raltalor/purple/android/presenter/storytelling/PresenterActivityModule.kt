/*
 * A Dagger module for one reader activity. Most providers fetch a service from the activity's
 * component graph on each call, while the plugin manager is a single instance held by the module.
 * The issue list view model factory reads its issue ids from the activity's intent. The Activity
 * comes from the subcomponent builder's bound instance, and the resources and factory providers
 * depend on it.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.app.Activity
import android.content.res.Resources
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.menu.AppMenuManager
import com.raltalor.purple.android.component.AppComponentGraph
import com.raltalor.purple.android.component.PresenterActivity
import com.raltalor.purple.android.component.PresenterTracking
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.core.KioskSession
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager
import com.raltalor.purple.android.issues.IssueContentManager
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.plugin.PluginManager
import dagger.Module
import dagger.Provides

/**
 * What the reader's activity gives its screens: the activity's services (its component graph),
 * the reader's mode, the issues it was opened with, and its plugins.
 */
@Module
class PresenterActivityModule(val presenterActivity: PresenterActivity) {

    /**
     * This is created with the module, so every injection through this module gets the same
     * PluginManager, unlike the graph lookups below.
     */
    private val pluginManager = PluginManager()

    /** The reader shows whole issues. */
    @Provides
    fun presenterMode(): PresenterMode = PresenterMode.ISSUES

    @Provides
    fun componentGraph(): AppComponentGraph = presenterActivity.componentGraph

    @Provides
    fun kioskContext(): KioskContext = presenterActivity.componentGraph.getKioskContext()

    /**
     * Dagger passes in the KioskContext from kioskContext(), so the session is read from the
     * graph's context on each request.
     */
    @Provides
    fun kioskSession(kioskContext: KioskContext): KioskSession = kioskContext.getSession()

    @Provides
    fun appMenuManager(): AppMenuManager = presenterActivity.componentGraph.getAppMenuManager()

    @Provides
    fun actionUrlManager(): ActionUrlManager = presenterActivity.componentGraph.getActionUrlManager()

    @Provides
    fun issueContentManager(): IssueContentManager = presenterActivity.componentGraph.getIssueContentManager()

    /**
     * The kiosk data source is handed out as the DownloadableIssueService that the issue list view
     * model loads issues with.
     */
    @Provides
    fun downloadableIssueService(): DownloadableIssueService = presenterActivity.componentGraph.getKioskDataSource()

    @Provides
    fun presenterTracking(): PresenterTracking = presenterActivity.componentGraph.getPresenterTracking()

    @Provides
    fun kioskPurchasesManager(): KioskPurchasesManager = presenterActivity.componentGraph.getKioskPurchasesManager()

    @Provides
    fun configurationManager(): ConfigurationManager = presenterActivity.componentGraph.getConfigurationManager()

    @Provides
    fun bookmarkManager(): BookmarkManager = presenterActivity.componentGraph.getBookmarkManager()

    @Provides
    fun pluginManager(): PluginManager = pluginManager

    @Provides
    fun resources(activity: Activity): Resources = activity.resources

    /** The issues the activity was opened with, the initial one ("EXTRA_INITIAL_ISSUE_ID") shown first. */
    @Provides
    fun issueListViewModelFactory(activity: Activity, downloadableIssueService: DownloadableIssueService): ViewModelFactory<IssueListViewModel> =
        ViewModelFactory {
            // The intent is read inside the lambda, so it is only read when the factory creates
            // the view model, not when the factory is provided.
            val intent = activity.intent
            // A missing issue id list becomes empty, and a missing initial id stays null.
            IssueListViewModel(
                downloadableIssueService,
                intent.getStringArrayListExtra(EXTRA_ISSUE_IDS).orEmpty(),
                intent.getStringExtra("EXTRA_INITIAL_ISSUE_ID")
            )
        }

    /**
     * Only the issue ids key is a shared constant; the initial issue key appears as a literal
     * above.
     */
    companion object {
        /** The intent extra with the ids of the issues the reader shows. */
        const val EXTRA_ISSUE_IDS = "EXTRA_ISSUE_IDS"
    }
}
