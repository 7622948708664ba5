package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.app.bookmarks.BookmarkManager
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.presenter.storytelling.toc.TocConfiguration
import dagger.Module
import dagger.Provides
import scripting.engine.android.runtime.api.ScriptEngine

/**
 * What one issue's page reader is set up with, read from its arguments and the app's settings:
 * sharing as the app allows it, bookmarks and the bookmarks toggle except in previews.
 */
@Module
class IssuePagerFragmentModule {

    @Provides
    fun issuePagerConfiguration(args: IssuePagerArgs, configurationManager: ConfigurationManager): IssuePagerConfiguration =
        with(args.bundle) {
            val preview = getBoolean("ARG_PREVIEW")
            val sharingEnabled = configurationManager.isSharingEnabled()
            IssuePagerConfiguration(
                contentId = getString("ARG_CONTENT_ID").orEmpty(),
                contentName = getString("ARG_CONTENT_NAME").orEmpty(),
                issueId = getString("ARG_ISSUE_ID").orEmpty(),
                contentBundle = getParcelable<ContentBundle>("ARG_CONTENT_BUNDLE")!!,
                isPreview = preview,
                isSharingEnabled = sharingEnabled || getBoolean("ARG_FORCE_CONTENT_SHARING_ENABLED"),
                isContentShareIconEnabled = !getBoolean("ARG_CONTENT_SHARE_ICON_DISABLED"),
                isForceContentSharingEnabled = getBoolean("ARG_FORCE_CONTENT_SHARING_ENABLED"),
                isPageSharingEnabled = sharingEnabled,
                isBookmarksEnabled = !preview,
                isBookmarkMenuEnabled = !preview
            )
        }

    @Provides
    fun tocConfiguration(args: IssuePagerArgs): TocConfiguration = with(args.bundle) {
        TocConfiguration(
            tocStyle = TocStyle.values()[getInt("ARG_TOC_STYLE")],
            isToggleBookmarksHidden = false,
            isToggleBookmarksDisabled = getBoolean("ARG_PREVIEW"),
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
        IssuePagerFragmentViewModel(configuration, tocConfiguration, downloadableIssueService, bookmarkManager)
    }

    @Provides
    fun scriptEngine(): ScriptEngine = ScriptEngine()
}
