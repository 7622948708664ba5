/*
 * Dagger module of the page reader. It reads the fragment's argument bundle into an
 * IssuePagerConfiguration and derives the table-of-contents setup from that configuration and the
 * arguments. It builds the view model factory from both and provides a new script engine.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.content.res.Resources
import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.presenter.storytelling.toc.TocConfiguration
import dagger.Module
import dagger.Provides
import scripting.engine.android.runtime.api.ScriptEngine

/**
 * What one issue's page reader is set up with, read from its arguments, the app's configuration and
 * the reader's resources: sharing, bookmarks, its table of contents (whose bookmarks toggle is
 * hidden without bookmarks and disabled in previews), its view model and script engine.
 */
@Module
class IssuePagerFragmentModule {

    /**
     * A missing string argument becomes an empty string, a missing boolean reads as false, and a
     * missing content bundle throws a NullPointerException through !!.
     */
    @Provides
    fun issuePagerConfiguration(args: IssuePagerArgs, configurationManager: ConfigurationManager, resources: Resources): IssuePagerConfiguration =
        with(args.arguments) {
            // The share-icon flag is stored inverted, so without ARG_CONTENT_SHARE_ICON_DISABLED
            // the icon is enabled.
            IssuePagerConfiguration(
                contentId = getString("ARG_CONTENT_ID").orEmpty(),
                contentName = getString("ARG_CONTENT_NAME").orEmpty(),
                issueId = getString("ARG_ISSUE_ID").orEmpty(),
                contentBundle = getParcelable<ContentBundle>("ARG_CONTENT_BUNDLE")!!,
                isPreview = getBoolean("ARG_PREVIEW"),
                isSharingEnabled = configurationManager.isSharingEnabled(),
                isContentShareIconEnabled = !getBoolean("ARG_CONTENT_SHARE_ICON_DISABLED"),
                isForceContentSharingEnabled = getBoolean("ARG_FORCE_CONTENT_SHARING_ENABLED"),
                isPageSharingEnabled = resources.getBoolean(R.bool.presenter_page_sharing_enabled),
                isBookmarksEnabled = resources.getBoolean(R.bool.presenter_bookmarks_enabled),
                isBookmarkMenuEnabled = resources.getBoolean(R.bool.presenter_bookmark_menu_enabled)
            )
        }

    /**
     * In a preview the bookmarks toggle stays shown but is disabled. With bookmarks turned off it
     * is hidden, whatever the preview flag.
     */
    @Provides
    fun tocConfiguration(args: IssuePagerArgs, configuration: IssuePagerConfiguration): TocConfiguration = with(args.arguments) {
        // A missing ARG_TOC_STYLE reads as 0 and picks the first TocStyle; an index past the last
        // constant throws ArrayIndexOutOfBoundsException.
        TocConfiguration(
            tocStyle = TocStyle.values()[getInt("ARG_TOC_STYLE")],
            isToggleBookmarksHidden = !configuration.isBookmarksEnabled,
            isToggleBookmarksDisabled = configuration.isPreview,
            isTocButtonEnabled = !getBoolean("ARG_DISABLE_TOC_BUTTON")
        )
    }

    @Provides
    fun issuePagerViewModelFactory(
        configuration: IssuePagerConfiguration,
        tocConfiguration: TocConfiguration,
        downloadableIssueService: DownloadableIssueService,
        bookmarkManager: BookmarkManager
    ): ViewModelFactory<IssuePagerFragmentViewModel> = ViewModelFactory {
        // Each call of the factory makes a new view model from the configurations provided by this
        // module.
        IssuePagerFragmentViewModel(configuration, tocConfiguration, downloadableIssueService, bookmarkManager)
    }

    /**
     * Has no scope, so each injection gets its own ScriptEngine.
     */
    @Provides
    fun scriptEngine(): ScriptEngine = ScriptEngine()
}
