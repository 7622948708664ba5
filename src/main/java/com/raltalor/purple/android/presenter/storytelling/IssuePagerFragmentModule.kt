package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.component.AppComponentGraph
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.presenter.storytelling.toc.TocConfiguration
import dagger.Module
import dagger.Provides

/**
 * What one issue's page reader is set up with: its configuration (from its arguments, the app's
 * configuration and the reader's resources), its table of contents, its view model and the
 * installed package it reads.
 */
@Module
object IssuePagerFragmentModule {

    @Provides
    fun issuePagerConfiguration(args: IssuePagerArgs, fragment: IssuePagerFragment, presenterContext: AppComponentGraph): IssuePagerConfiguration {
        val arguments = args.arguments
        val resources = fragment.resources
        return IssuePagerConfiguration(
            contentId = arguments.getString("ARG_CONTENT_ID").orEmpty(),
            contentName = arguments.getString("ARG_CONTENT_NAME").orEmpty(),
            issueId = arguments.getString("ARG_ISSUE_ID").orEmpty(),
            contentBundle = requireNotNull(arguments.getParcelable<ContentBundle>("ARG_CONTENT_BUNDLE")) { "No content bundle" },
            isPreview = arguments.getBoolean("ARG_PREVIEW"),
            isSharingEnabled = presenterContext.getConfigurationManager().isSharingEnabled(),
            isContentShareIconEnabled = !arguments.getBoolean("ARG_CONTENT_SHARE_ICON_DISABLED"),
            isForceContentSharingEnabled = arguments.getBoolean("ARG_FORCE_CONTENT_SHARING_ENABLED"),
            isPageSharingEnabled = resources.getBoolean(R.bool.presenter_page_sharing_enabled),
            isBookmarksEnabled = resources.getBoolean(R.bool.presenter_bookmarks_enabled),
            isBookmarkMenuEnabled = resources.getBoolean(R.bool.presenter_bookmark_menu_enabled)
        )
    }

    /** The TOC's bookmarks toggle is hidden without bookmarks and disabled in previews. */
    @Provides
    fun tocConfiguration(args: IssuePagerArgs, configuration: IssuePagerConfiguration): TocConfiguration =
        TocConfiguration(
            tocStyle = TocStyle.values()[args.arguments.getInt("ARG_TOC_STYLE")],
            isToggleBookmarksHidden = !configuration.isBookmarksEnabled,
            isToggleBookmarksDisabled = configuration.isPreview,
            isTocButtonEnabled = !args.arguments.getBoolean("ARG_DISABLE_TOC_BUTTON")
        )

    @Provides
    fun viewModelFactory(
        configuration: IssuePagerConfiguration,
        tocConfiguration: TocConfiguration,
        presenterContext: AppComponentGraph
    ): ViewModelFactory<IssuePagerFragmentViewModel> = ViewModelFactory {
        IssuePagerFragmentViewModel(configuration, tocConfiguration, presenterContext.getKioskDataSource(), presenterContext.getBookmarkManager())
    }

    /** The installed package of the issue; the reader is only shown once it is there. */
    @Provides
    fun contentInfo(configuration: IssuePagerConfiguration, presenterContext: AppComponentGraph): ContentInfo =
        checkNotNull(presenterContext.getIssueContentManager().getContentInfo(configuration.contentId)) {
            "No content package for ${configuration.contentId}"
        }
}
