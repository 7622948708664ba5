/*
 * Shows a two-button dialog for one issue, whose id newInstance stores in the arguments and
 * onCreate reads back. When online, the update button loads the issue off the main thread and
 * passes it to the content manager's updateIssue; when offline, it shows an offline dialog
 * instead. The open button loads the issue the same way and then routes it. A channel issue
 * needing an entitlement the user lacks goes to a channel login fragment, any other unentitled
 * issue goes to a purchase dialog, and an entitled issue is opened as content and tracked.
 * Failures on either path are only logged.
 */
package com.raltalor.purple.android.kiosk.purple;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.raltalor.purple.android.app.TransitionType;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.StyleResources;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.app.purple.issue.PackageIssuesKt;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.issues.IssueContentManager;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.tracking.events.issue.IssueOpenedEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueOpenDialog extends DependencyInjectedFragment {

    private static final Logger LOG = LoggerFactory.getLogger(IssueOpenDialog.class);

    @Inject
    KioskManagerImpl issueRepository;

    @Inject
    KioskContext navigator;

    @Inject
    IssueContentManager issueSaver;

    @Inject
    KioskConfigurationManager purchaseSettings;

    @Inject
    KioskPurchasesManager purchaseChecker;

    @Inject
    ConnectivityMonitor connectivity;

    @Inject
    KioskFragmentFactory fragmentFactory;

    private String issueId;

    public static final String TAG = IssueOpenDialog.class.getSimpleName();

    private io.reactivex.Single<Issue> loadIssue() {
        // Uses the issueId set in onCreate, so this is only valid after onCreate has run.
        return issueRepository.getIssue(issueId).toSingle();
    }

    private void onPositiveClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        // Updating needs the network, so connectivity is checked before any loading. The dialog is
        // dismissed first in both branches.
        if (connectivity.isConnected()) {
            loadAndSaveIssue();
        } else {
            showOfflineDialog();
        }
    }

    private void onNegativeClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        loadAndOpenIssue();
    }

    /**
     * The channel check comes first, so an unentitled channel issue gets the channel login rather
     * than a purchase dialog. The method may throw because it serves as the success callback of an
     * Rx subscription.
     */
    private void openIssue(final Issue issue) throws Exception {
        final boolean issueRequiresPurchase = issue.isEntitlementRequired();
        final boolean issuePurchased = purchaseChecker.isEntitlementValid(issue);

        final boolean channel = ArticleBundleFactory.isChannelIssue(issue);
        if (channel && issueRequiresPurchase && !issuePurchased) {
            Fragment channelLoginFragment = fragmentFactory.createChannelFragment();
            navigator.showFragment(channelLoginFragment);
        } else if (issueRequiresPurchase && !issuePurchased) {
            // The purchase dialog is created with purchaseMode false, so its accept button opens
            // the issue purchase fragment instead of starting a store purchase directly.
            final PurchaseDialog purchaseDialog =
                PurchaseDialog.newInstance(issue, false, PackageIssuesKt.purchaseOptionsAvailable(issue, purchaseSettings));
            // This dialog is gone once the issue has loaded, so the kiosk shows the next one.
            navigator.showFragment(purchaseDialog);
        } else {
            final Bundle bundle = KioskUtils.createContentExtrasBundle(issue, null);
            if (channel) {
                // Channel issues carry a presenter name in the extras, so their content opens with
                // the channel presenter.
                bundle.putString(
                    "EXTRA_CONTENT_PRESENTER",
                    "ChannelContentPresenter");
            }

            navigator.openContent(issue.getId(), bundle, TransitionType.FADE);
            KioskTrackingService trackingService = navigator.getTrackingService();
            // Tracking is skipped when the navigator has no tracking service.
            if (trackingService != null) {
                trackingService.trackEvent(new IssueOpenedEvent(issue));
            }
        }
    }

    private void onOpenIssueError(final Throwable throwable) throws Exception {
        LOG.warn("Could not open issue: {}", issueId, throwable);
    }

    private void saveIssue(final Issue issue) throws Exception {
        // The completion action is empty; only errors are acted on, and they are logged with the
        // issue id.
        issueSaver.updateIssue(issue).subscribe(() -> { }, this::onSaveIssueError);
    }

    private void onSaveIssueError(final Throwable throwable) throws Exception {
        LOG.warn("Could not update issue: {}", issueId, throwable);
    }

    public static IssueOpenDialog newInstance(final Issue issue) {
        final IssueOpenDialog fragment = new IssueOpenDialog();
        final Bundle args = new Bundle();
        args.putString("ARG_ISSUE_ID", issue.getId());
        fragment.setArguments(args);
        return fragment;
    }

    private void loadAndOpenIssue() {
        // The lookup runs on the io scheduler and the result arrives on the main thread, because
        // openIssue shows fragments.
        loadIssue()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                this::openIssue,
                this::onOpenIssueError
            );
    }

    private void showOfflineDialog() {
        final OfflineDialog offlineDialog =
            OfflineDialog.newInstance();
        // Shown through the fragment manager this dialog itself belongs to.
        offlineDialog.show(getParentFragmentManager(), OfflineDialog.TAG);
    }

    private void loadAndSaveIssue() {
        // Same threading as loadAndOpenIssue. A failure to load is logged as an update failure.
        loadIssue()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                this::saveIssue,
                this::onSaveIssueError
            );
    }

    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        // Update is the positive button; opening without an update is the negative one.
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), StyleResources.dialogTheme);
        builder.setTitle(StringResources.update_issue_dialog_title);
        builder.setMessage(StringResources.update_issue_dialog_message);
        builder.setPositiveButton(StringResources.update_issue_dialog_update, (dialog, which) -> onPositiveClick(dialog, which));
        builder.setNegativeButton(StringResources.update_issue_dialog_open, (dialog, which) -> onNegativeClick(dialog, which));
        return builder.create();
    }

    @Override
    protected void onComponentResolved(FragmentComponent component) {
        component.injectIssueOpenDialog(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no arguments were set, as happens when newInstance is not
        // used.
        issueId = requireArguments().getString("ARG_ISSUE_ID");
    }
}
