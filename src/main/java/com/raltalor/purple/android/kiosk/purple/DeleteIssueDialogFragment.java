/*
 * Shows a confirmation dialog that deletes the stored data of one issue. newInstance puts the
 * issue's id and display name into the fragment arguments, and onCreateDialog reads them back to
 * build a themed AlertDialog whose message includes that name. The OK button runs deleteIssue,
 * which looks the issue up by id in the injected KioskManagerImpl, chains its delete Completable
 * and observes the result on the main thread. The fields are filled in onComponentResolved, so
 * they must be set before the OK button is pressed.
 */
package com.raltalor.purple.android.kiosk.purple;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.raltalor.purple.android.app.purple.StyleResources;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

import io.reactivex.android.schedulers.AndroidSchedulers;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog to ask for confirmation to delete the downloaded data of an issue.
 */
public class DeleteIssueDialogFragment extends DependencyInjectedFragment {

    private static final Logger LOG = LoggerFactory.getLogger(DeleteIssueDialogFragment.class);

    public static final String SIMPLE_NAME = DeleteIssueDialogFragment.class.getSimpleName();

    @Inject
    KioskManagerImpl issueRepository;

    @Inject
    KioskContext configuration;

    /**
     * Wraps the repository call so it fits flatMapCompletable as a method reference; the throws
     * clause matches the signature RxJava's Function expects.
     */
    private io.reactivex.Completable deleteIssueCompletable(final Issue issue) throws Exception {
        return issueRepository.deleteIssue(issue);
    }

    private void deleteIssue(final String issueId, final DialogInterface dialog, final int which) {
        // The issue is fetched again by id rather than kept from newInstance, because only the id
        // and the name survive in the arguments.
        issueRepository.getIssue(issueId)
                .flatMapCompletable(this::deleteIssueCompletable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> LOG.debug("Issue deleted"),
                        error -> {
                            // The throwable goes last with no placeholder of its own, so SLF4J
                            // logs its stack trace after the issue id; only this error path
                            // dismisses the dialog from code.
                            LOG.warn("Could not delete issue: {}", issueId, error);
                            dialog.dismiss();
                        });
    }

    public static DeleteIssueDialogFragment newInstance(final Issue issue) {
        final DeleteIssueDialogFragment fragment = new DeleteIssueDialogFragment();
        final Bundle bundle = new Bundle();
        // Only plain strings go into the bundle, so the arguments are restored when the fragment
        // is recreated.
        bundle.putString("ARG_ISSUE_ID", issue.getId());
        bundle.putString("ARG_ISSUE_DISPLAY_NAME", issue.getName());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // Assumes the fragment came from newInstance; otherwise getArguments() returns null.
        final String issueId = bundle.getString("ARG_ISSUE_ID");
        final String issueDisplayName = bundle.getString("ARG_ISSUE_DISPLAY_NAME");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), StyleResources.dialogTheme);
        builder.setTitle(StringResources.delete_issue_title);
        builder.setMessage(getString(StringResources.delete_issue_message, issueDisplayName));
        // The cancel button has no listener, so it only closes the dialog; OK forwards the dialog
        // and the button index to deleteIssue.
        return builder.setPositiveButton(android.R.string.ok, (dialog, which) -> deleteIssue(issueId, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    protected void onComponentResolved(final FragmentComponent component) {
        component.inject(this);
    }
}
