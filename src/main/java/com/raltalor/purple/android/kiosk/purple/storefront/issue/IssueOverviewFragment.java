/*
 * Shows one issue, whose id newInstance stores in the arguments. onViewCreated loads the issue
 * from StoreRepository and fills four text views on the main thread. Whether the pane is shown is
 * decided by a parent implementing FragmentVisibilityHost: it is shown once an issue is bound and
 * hidden when the id is missing or the lookup completes without an issue. The subscription is held
 * in a CompositeDisposable that onViewDestroyed clears together with the view references, so a
 * late result cannot reach a destroyed view.
 */
package com.raltalor.purple.android.kiosk.purple.storefront.issue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.kiosk.purple.FragmentComponent;
import com.raltalor.purple.android.kiosk.purple.FragmentVisibilityHost;
import com.raltalor.purple.android.kiosk.purple.KioskBaseFragment;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.response.StoreRepository;

import java.text.DateFormat;
import java.util.Date;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The issue detail's overview pane: the issue's name, publication, release date and description.
 * Without an issue, the pane asks its host to hide it.
 */
public class IssueOverviewFragment extends KioskBaseFragment {

    private static final Logger LOG = LoggerFactory.getLogger(IssueOverviewFragment.class);

    @Inject
    StoreRepository storeRepository;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private TextView titleView;
    private TextView publicationView;
    private TextView dateView;
    private TextView descriptionView;

    public static IssueOverviewFragment newInstance(final String issueId) {
        final IssueOverviewFragment fragment = new IssueOverviewFragment();
        final Bundle arguments = new Bundle();
        // This key must match the one onViewCreated reads back.
        arguments.putString("ARG_ISSUE_ID", issueId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void injectDependencies(final FragmentComponent component) {
        component.inject(this);
    }

    @Override
    protected View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_issue_overview, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(ViewIds.overview_title);
        publicationView = view.findViewById(ViewIds.overview_publication);
        dateView = view.findViewById(ViewIds.overview_date);
        descriptionView = view.findViewById(ViewIds.overview_description);
        // newInstance always sets arguments, but the id itself can still be null if null was
        // passed in.
        final String issueId = requireArguments().getString("ARG_ISSUE_ID");
        if (issueId == null) {
            setVisible(false);
            return;
        }
        // observeOn moves the result to the main thread because showIssue touches views. The three
        // callbacks cover a found issue, an error and completion without an issue. An error is
        // only logged and leaves the pane's visibility as it was.
        disposables.add(storeRepository.getIssueById(issueId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showIssue,
                        throwable -> LOG.warn("Could not load issue {}", issueId, throwable),
                        () -> setVisible(false)));
    }

    @Override
    protected void onViewDestroyed() {
        // clear rather than dispose keeps the container usable if the view is created again.
        disposables.clear();
        titleView = null;
        publicationView = null;
        dateView = null;
        descriptionView = null;
    }

    private void showIssue(final Issue issue) {
        titleView.setText(issue.getName());
        // An issue without a publication leaves the publication view empty.
        publicationView.setText(issue.getPublication() != null ? issue.getPublication().getName() : null);
        // The release time is read as epoch milliseconds and formatted as a medium date in the
        // default locale.
        dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(issue.getReleaseTime())));
        final String description = issue.getMetadata().getProperties().get("description");
        descriptionView.setText(description);
        // The description view is hidden when there is no description, so it takes no space.
        descriptionView.setVisibility(description != null ? View.VISIBLE : View.GONE);
        setVisible(true);
    }

    private void setVisible(final boolean visible) {
        final Fragment parent = getParentFragment();
        // Without a host parent the call does nothing, and the pane's visibility is left as it is.
        if (parent instanceof FragmentVisibilityHost) {
            ((FragmentVisibilityHost) parent).setFragmentVisibility(this, visible);
        }
    }
}
