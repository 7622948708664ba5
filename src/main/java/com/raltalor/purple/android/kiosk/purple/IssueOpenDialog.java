package com.raltalor.purple.android.kiosk.purple;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.raltalor.purple.android.app.TransitionType;
import com.raltalor.purple.android.app.purple.DialogTheme;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.issue.PackageIssuesKt;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.core.IssueContentManager;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.TrackingService;
import com.raltalor.purple.android.core.purchase.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue2;
import com.raltalor.purple.android.kiosk.purple.model.issue.Publication;
import com.raltalor.purple.android.kiosk.purple.tracking.events.content.IssueOpenedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueOpenDialog extends DependencyInjectedFragment {

    private static final Logger LOG = LoggerFactory.getLogger(IssueOpenDialog.class);

    AppInjector issueRepository;

    KioskContext navigator;

    IssueContentManager issueSaver;

    KioskConfigurationManager purchaseSettings;

    KioskPurchasesManager purchaseChecker;

    ConnectivityMonitor connectivity;

    KioskFragmentFactory fragmentFactory;

    private String issueId;

    public static final String TAG = IssueOpenDialog.class.getSimpleName();

    private io.reactivex.z<Issue2> loadIssue() {
        return issueRepository.getIssue(issueId).L();
    }

    /**
     * Online, the update button refreshes the stored issue; offline it only shows the offline
     * dialog.
     */
    private void onPositiveClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        if (connectivity.isConnected()) {
            loadAndSaveIssue();
        } else {
            showPurchaseDialog();
        }
    }

    private void onNegativeClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        loadAndOpenIssue();
    }

    /**
     * Channel content that still needs buying goes to the channel login screen; other unpaid
     * issues get the purchase dialog; everything else opens.
     */
    private void openIssue(final Issue2 issue) throws Exception {
        final Publication publication = issue.getPublication();
        final boolean issueRequiresPurchase = issue.requiresPurchase();
        final boolean issuePurchased = purchaseChecker.isPurchased(issue);

        final boolean channel = ArticleBundleFactory.isChannel(publication);
        if (channel && issueRequiresPurchase && !issuePurchased) {
            Fragment channelLoginFragment = fragmentFactory.createChannelFragment();
            navigator.showFragment(channelLoginFragment);
        } else if (issueRequiresPurchase && !issuePurchased) {
            final PurchaseDialog purchaseDialog =
                PurchaseDialog.newInstance(issue, false, PackageIssuesKt.hasPurchaseOptions(issue, purchaseSettings));
            purchaseDialog.Q3(U0(), PurchaseDialog.TAG);
        } else {
            final Bundle bundle = ArticleBundleFactory.createArguments(issue, null);
            // Channels are opened with the channel presenter named in the arguments.
            if (channel) {
                bundle.putString(
                    "EXTRA_CONTENT_PRESENTER",
                    "ChannelContentPresenter");
            }

            navigator.openIssue(issue.getId(), bundle, TransitionType.FADE);
            TrackingService trackingService = navigator.getTrackingService();
            // Tracking is optional; the event is only sent when a tracking service exists.
            if (trackingService != null) {
                trackingService.track(new IssueOpenedEvent(issue));
            }
        }
    }

    /**
     * Errors are only logged, so a failed load leaves the user with no feedback.
     */
    private void onOpenIssueError(final Throwable throwable) throws Exception {
        LOG.warn("Could not open issue: {}", issueId);
    }

    private void saveIssue(final Issue2 issue2) throws Exception {
        issueSaver.updateIssue(issue2);
    }

    private void onSaveIssueError(final Throwable throwable) throws Exception {
        LOG.warn("Could not update issue: {}", issueId);
    }

    public static IssueOpenDialog newInstance(final Issue2 issue) {
        final IssueOpenDialog fragment = new IssueOpenDialog();
        final Bundle args = new Bundle();
        args.putString("ARG_ISSUE_ID", issue.getId());
        fragment.g3(args);
        return fragment;
    }

    /**
     * The issue is loaded on a background scheduler and the result is delivered on the main
     * thread, where fragment navigation must happen.
     */
    private void loadAndOpenIssue() {
        loadIssue()
            .D(io.reactivex.n0.a.c())
            .D(io.reactivex.e0.b.a.b())
            .K(
                this::openIssue,
                this::onOpenIssueError
            );
    }

    private void showPurchaseDialog() {
        final OfflineDialog offlineDialog =
            OfflineDialog.newInstance();
        offlineDialog.Q3(a1(), OfflineDialog.TAG);
    }

    private void loadAndSaveIssue() {
        loadIssue()
            .D(io.reactivex.n0.a.c())
            .D(io.reactivex.e0.b.a.b())
            .K(
                this::saveIssue,
                this::onSaveIssueError
            );
    }

    @Override
    public Dialog I3(final Bundle bundle) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(O0(), DialogTheme.alert_dialog);
        builder.o(StringResources.update_issue_dialog_title);
        builder.e(StringResources.update_issue_dialog_message);
        builder.setPositiveButton(StringResources.update_issue_dialog_update, (dialog, which) -> onPositiveClick(dialog, which));
        builder.setNegativeButton(StringResources.update_issue_dialog_open, (dialog, which) -> onNegativeClick(dialog, which));
        return builder.create();
    }

    @Override
    protected void onComponentResolved(FragmentComponent component) {
        component.injectIssueOpenDialog(this);
    }

    @Override
    public void V1(final Bundle savedInstanceState) {
        super.V1(savedInstanceState);
        // issueId must be read here, before either button can trigger a load that uses it.
        issueId = T0().getString("ARG_ISSUE_ID");
    }
}
