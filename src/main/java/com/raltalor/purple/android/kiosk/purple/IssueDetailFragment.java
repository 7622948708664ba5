/*
 * Hosts an issue screen made of three child fragments, an entitlement login form, a subscription
 * list and an issue overview, each placed in a container of its own layout. After injection,
 * onActivityCreated adds any of these children that the child fragment manager lacks, and passes
 * the optional issue id from the arguments to the list and the overview. The entitlement container
 * reference lives from onViewCreated to onViewDestroyed, and the container is made visible when
 * entitlement is enabled and the user is not logged in. Children can show or hide their own
 * container through setFragmentVisibility.
 */
package com.raltalor.purple.android.kiosk.purple;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import javax.inject.Inject;

import com.raltalor.purple.android.app.ScreenConfig;
import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager;
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementSimpleFragment;
import com.raltalor.purple.android.kiosk.purple.fragments.SubscriptionListFragment;
import com.raltalor.purple.android.kiosk.purple.storefront.issue.IssueOverviewFragment;

public class IssueDetailFragment extends KioskBaseFragment implements FragmentVisibilityHost {

    @Inject
    KioskConfigurationManager settings;

    @Inject
    EntitlementManager entitlementManager;

    private ViewGroup entitlementContainer;

    public static IssueDetailFragment newInstance() {
        return newInstanceForIssue(null);
    }

    /**
     * A null id leaves the key out, so the children later receive null from getString. The bundle
     * is still set, so getArguments in onActivityCreated does not return null.
     */
    public static IssueDetailFragment newInstanceForIssue(final String issueId) {
        IssueDetailFragment fragment = new IssueDetailFragment();
        Bundle bundle = new Bundle();
        if (issueId != null) {
            bundle.putString("ARG_ISSUE_ID", issueId);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onViewDestroyed() {
        super.onViewDestroyed();
        // Dropped so the destroyed view hierarchy is no longer referenced while the fragment
        // instance lives on.
        entitlementContainer = null;
    }

    @Override
    protected View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_issue_detail, container, false);
    }

    @Override
    protected void injectDependencies(final FragmentComponent component) {
        component.injectIssueDetailFragment(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        // Children are looked up by container id, so fragments restored after recreation are not
        // added a second time.
        final Fragment entitlementFragment = fragmentManager.findFragmentById(ViewIds.entitlement_container);
        final Fragment subscriptionListFragment = fragmentManager.findFragmentById(ViewIds.subscription_list_container);
        final Fragment issueFragment = fragmentManager.findFragmentById(ViewIds.issue_container);
        final boolean entitlementEnabled = settings.isEntitlementEnabled();
        final boolean loggedIn = entitlementManager.isLoggedIn();
        final boolean loginRequired = entitlementEnabled && !loggedIn;
        // The login form counts as missing only when login is required; for a logged-in user, an
        // absent login fragment starts no transaction.
        final boolean loginFragmentMissing = loginRequired && entitlementFragment == null;
        // If any required child is absent, the missing ones are added in one transaction; the
        // existing ones stay.
        if (issueFragment == null || subscriptionListFragment == null || loginFragmentMissing) {
            FragmentTransaction transaction =
                fragmentManager.beginTransaction();

            if (loginFragmentMissing) {
                transaction.add(ViewIds.entitlement_container, EntitlementSimpleFragment.newInstance());
            }

            String issueId = getArguments().getString("ARG_ISSUE_ID");
            if (subscriptionListFragment == null) {
                transaction.add(ViewIds.subscription_list_container, SubscriptionListFragment.newInstance(issueId));
            }
            if (issueFragment == null) {
                transaction.add(ViewIds.issue_container, IssueOverviewFragment.newInstance(issueId));
            }

            transaction.commit();
        }
        // entitlementContainer is set in onViewCreated and cleared in onViewDestroyed, so this relies on being
        // called while the view exists.
        if (loginRequired) {
            entitlementContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setFragmentVisibility(Fragment fragment, boolean visible) {
        // The parent of the child's view is taken as its container, so the whole container is
        // toggled, and GONE also frees its layout space. A child with no view yet is ignored.
        View fragmentView = fragment.getView();
        if (fragmentView != null) {
            View parent = (View) fragmentView.getParent();
            parent.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        entitlementContainer = view.findViewById(ViewIds.entitlement_container);
    }

    @Override
    public ScreenConfig getScreenConfig() {
        return null;
    }
}
