/*
 * Supplies the component graph for the presenter activity. Most getters hand back collaborators
 * fixed at construction, while the purchases manager, issue content manager and downloadable issue
 * service are looked up on the kiosk context on each call. Navigation methods build intents and
 * start them through IntentUtils: a bookmark reopens the presenter on that issue and page and
 * finishes the current activity, and showKiosk brings the kiosk activity to the front. The content
 * presenter type comes from the extras of the intent that launched the activity.
 */
package com.raltalor.purple.android.app.purple.presenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.raltalor.purple.android.app.ActionUrlManager;
import com.raltalor.purple.android.app.NavigationManager;
import com.raltalor.purple.android.app.SettingsManager;
import com.raltalor.purple.android.app.TransitionType;
import com.raltalor.purple.android.app.UserManager;
import com.raltalor.purple.android.app.bookmarks.Bookmark;
import com.raltalor.purple.android.app.bookmarks.BookmarkManager;
import com.raltalor.purple.android.app.config.ConfigurationManager;
import com.raltalor.purple.android.app.menu.AppMenuManager;
import com.raltalor.purple.android.app.metadata.MetadataManager;
import com.raltalor.purple.android.app.purple.bookmarks.PurpleBookmarkManager;
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager;
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity;
import com.raltalor.purple.android.component.AppComponentGraph;
import com.raltalor.purple.android.component.BaseActivityCallbacks;
import com.raltalor.purple.android.component.ContentPresenterProvider;
import com.raltalor.purple.android.component.PresenterTracking;
import com.raltalor.purple.android.di.PresenterDependencies;
import com.raltalor.purple.android.issues.IssueContentManager;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.kiosk.purple.DownloadableIssueService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.util.intent.IntentUtils;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link AppComponentGraph} for the presenter activity
 */
class PurplePresenterImpl implements AppComponentGraph {

    private static final Logger LOG = LoggerFactory.getLogger(PurplePresenterImpl.class);

    private final ActionUrlManager actionUrlManager;

    private final AppConfigurationManager appConfigurationManager;

    private final AppMenuManager appMenuManager;

    private final PurplePresenterActivity activity;

    private final PurpleBookmarkManager purpleBookmarkManager;

    private final ContentPresenterProvider contentPresenterProvider;

    private final KioskContext kioskContext;

    private final MetadataManager metadataManager;

    private final NavigationManager navigationManager;

    private final PresenterDependencies presenterDependencies;

    private final PresenterTracking presenterTracking;

    private final SettingsManager settingsManager;

    private final UserManager userManager;

    /**
     * All thirteen collaborators are stored exactly as passed, without null checks.
     */
    PurplePresenterImpl(
            PurplePresenterActivity activity,
            AppMenuManager appMenuManager,
            ActionUrlManager actionUrlManager,
            AppConfigurationManager appConfigurationManager,
            SettingsManager settingsManager,
            PresenterTracking presenterTracking,
            NavigationManager navigationManager,
            PurpleBookmarkManager purpleBookmarkManager,
            ContentPresenterProvider contentPresenterProvider,
            UserManager userManager,
            KioskContext kioskContext,
            MetadataManager metadataManager,
            PresenterDependencies presenterDependencies
    ) {
        this.kioskContext = kioskContext;
        this.activity = activity;
        this.appMenuManager = appMenuManager;
        this.actionUrlManager = actionUrlManager;
        this.appConfigurationManager = appConfigurationManager;
        this.settingsManager = settingsManager;
        this.presenterTracking = presenterTracking;
        this.navigationManager = navigationManager;
        this.purpleBookmarkManager = purpleBookmarkManager;
        this.contentPresenterProvider = contentPresenterProvider;
        this.userManager = userManager;
        this.metadataManager = metadataManager;
        this.presenterDependencies = presenterDependencies;
    }

    @Override
    public KioskContext getKioskContext() {
        return kioskContext;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return appConfigurationManager;
    }

    @Override
    public void openBookmark(Bookmark bookmark) {
        String issueId = bookmark.getIssueId();
        // The new presenter is given only the bookmarked issue and the bookmark's page, with a
        // fade transition; the bookmark object travels in the intent under EXTRA_BOOKMARK.
        Intent intent = PurplePresenterActivity.createIntent(activity, Collections.singletonList(issueId), bookmark.getPageId(), null, TransitionType.FADE);
        intent.putExtra("EXTRA_BOOKMARK", bookmark);
        IntentUtils.startActivity(activity, intent);
        // Finishing after the start lets the new presenter replace this one instead of stacking on
        // top of it.
        activity.finish();
    }

    @Override
    public KioskPurchasesManager getKioskPurchasesManager() {
        // Read from the kiosk context on every call rather than kept in a field.
        return kioskContext.getKioskPurchasesManager();
    }

    @Override
    public IssueContentManager getIssueContentManager() {
        return kioskContext.getIssueContentManager();
    }

    @Override
    public void showKiosk() {
        // A null identifier leaves the intent without a data URI.
        openKiosk(null);
    }

    @Override
    public DownloadableIssueService getKioskDataSource() {
        return this.kioskContext.getDownloadableIssueService();
    }

    @Override
    public BaseActivityCallbacks getContentPresenter() {
        Bundle bundle = activity.getIntent().getExtras();
        // When the launch intent has no EXTRA_CONTENT_PRESENTER, the provider's default type is
        // used.
        String contentPresenterType = bundle.getString(
                "EXTRA_CONTENT_PRESENTER",
                contentPresenterProvider.getDefaultPresenterType());
        // Each call creates a new presenter instance.
        return contentPresenterProvider.createPresenter(contentPresenterType);
    }

    @Override
    public BookmarkManager getBookmarkManager() {
        return purpleBookmarkManager;
    }

    @Override
    public PresenterTracking getPresenterTracking() {
        return presenterTracking;
    }

    @Override
    public ActionUrlManager getActionUrlManager() {
        return actionUrlManager;
    }

    @Override
    public MetadataManager getMetadataManager() {
        return metadataManager;
    }

    @Override
    public AppMenuManager getAppMenuManager() {
        return appMenuManager;
    }

    @Override
    public PresenterDependencies getPresenterDependencies() {
        return presenterDependencies;
    }

    @Override
    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    public void close() {
        // Unlike showKiosk, this only finishes the activity and starts nothing.
        activity.finish();
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, a kiosk activity already in the task has the activities above
     * it removed and receives this intent on its existing instance instead of a new one being
     * created; this activity is not finished here.
     */
    public void openKiosk(Uri identifier) {
        Intent intent = PurpleKioskActivity.createIntent(activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(identifier);
        IntentUtils.startActivity(activity, intent);
    }
}
