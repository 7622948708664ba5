/*
 * Builds the subscription pane from the store repository's catalog and the purchases manager's
 * prices, and tells the parent fragment whether to show it. onViewCreated picks the publications,
 * gathers their subscriptions into a Subscriptions holder, adds the prices, and hands the holder
 * to showSubscriptions on the main thread. The pane is hidden when subscriptions are off in
 * settings, when the publication source completes empty, or when no subscriptions are found. The
 * load lives in a CompositeDisposable that onViewDestroyed clears.
 */
package com.raltalor.purple.android.kiosk.purple.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.raltalor.purple.android.app.purple.LayoutIds;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.purple.FragmentComponent;
import com.raltalor.purple.android.kiosk.purple.FragmentVisibilityHost;
import com.raltalor.purple.android.kiosk.purple.KioskBaseFragment;
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager;
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;
import com.raltalor.purple.android.response.StoreRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The issue detail's pane of the subscriptions to the issue's publication (without an issue, to
 * every publication): a button per subscription, with its price, that starts the subscription in
 * the store. Without subscriptions to offer, the pane asks its host to hide it.
 */
public class SubscriptionListFragment extends KioskBaseFragment {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionListFragment.class);

    @Inject
    StoreRepository storeRepository;

    @Inject
    KioskPurchasesManager purchasesManager;

    @Inject
    KioskConfigurationManager settings;

    /**
     * Holds the single load that onViewCreated starts. It is cleared rather than disposed, so a
     * later view of the same fragment can start a new load.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private LinearLayout listView;

    public static SubscriptionListFragment newInstance(final String issueId) {
        final SubscriptionListFragment fragment = new SubscriptionListFragment();
        final Bundle arguments = new Bundle();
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
        return inflater.inflate(LayoutIds.fragment_subscription_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(ViewIds.subscription_list);
        final String issueId = requireArguments().getString("ARG_ISSUE_ID");
        // This check runs before any repository call, so with subscriptions off neither the
        // catalog nor the prices are loaded.
        if (!settings.isSubscriptionEnabled()) {
            setVisible(false);
            return;
        }
        // Without an issue, firstElement takes only the first catalog the repository emits, so
        // later catalog updates do not rebuild the list. With an issue, the list holds just that
        // issue's publication. A source that completes empty ends in the completion handler, which
        // hides the pane.
        final Maybe<List<Publication>> publications = issueId == null
                ? storeRepository.getPublications().firstElement()
                : storeRepository.getIssueById(issueId).map(issue -> Collections.singletonList(issue.getPublication()));
        // Only a failure of the catalog itself reaches the error handler. It logs the failure and
        // leaves the pane's visibility as it was.
        disposables.add(publications
                .flatMapSingleElement(list -> {
                    final Subscriptions subscriptions = new Subscriptions();
                    final List<String> productIds = new ArrayList<>();
                    for (final Publication publication : list) {
                        for (final PublicationSubscription subscription : publication.getSubscriptions()) {
                            subscriptions.items.add(subscription);
                            subscriptions.publicationNames.put(subscription.getProductId(), publication.getName());
                            productIds.add(subscription.getProductId());
                        }
                    }
                    // A failed price lookup becomes an empty map, so the buttons still appear,
                    // without prices, instead of the whole load failing.
                    return purchasesManager.loadPurchaseDetailsAsync(productIds)
                            .onErrorReturnItem(Collections.emptyMap())
                            .map(prices -> {
                                subscriptions.prices.putAll(prices);
                                return subscriptions;
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSubscriptions,
                        throwable -> LOG.warn("Could not load the subscriptions of issue {}", issueId, throwable),
                        () -> setVisible(false)));
    }

    @Override
    protected void onViewDestroyed() {
        // Clearing first keeps a late result from reaching showSubscriptions after listView is set
        // to null.
        disposables.clear();
        listView = null;
    }

    /**
     * Rebuilds the buttons from scratch on each call. For example, a price with formatted text
     * gives subscription_list_subscribe_price with the publication name and that text. No price,
     * or a price without formatted text, gives subscription_list_subscribe with the name alone.
     */
    private void showSubscriptions(final Subscriptions subscriptions) {
        listView.removeAllViews();
        for (final PublicationSubscription subscription : subscriptions.items) {
            final ProductPrice price = subscriptions.prices.get(subscription.getProductId());
            final String publicationName = subscriptions.publicationNames.get(subscription.getProductId());
            final Button button = new Button(requireContext());
            button.setText(price != null && price.getFormattedPrice() != null
                    ? getString(StringResources.subscription_list_subscribe_price, publicationName, price.getFormattedPrice())
                    : getString(StringResources.subscription_list_subscribe, publicationName));
            button.setOnClickListener(v -> purchasesManager.subscribe(requireActivity(), subscription.getProductId()));
            listView.addView(button);
        }
        setVisible(!subscriptions.items.isEmpty());
    }

    /**
     * The parent decides visibility. Outside a FragmentVisibilityHost these calls do nothing, and
     * the pane stays as it was laid out.
     */
    private void setVisible(final boolean visible) {
        final Fragment parent = getParentFragment();
        if (parent instanceof FragmentVisibilityHost) {
            ((FragmentVisibilityHost) parent).setFragmentVisibility(this, visible);
        }
    }

    /** Subscriptions with their publications' names and the prices the store knows, by product id. */
    private static final class Subscriptions {
        final List<PublicationSubscription> items = new ArrayList<>();
        /**
         * Names and prices are keyed by product id. So two subscriptions that share one product
         * both show the name of the publication read last, and the same price.
         */
        final Map<String, String> publicationNames = new HashMap<>();
        final Map<String, ProductPrice> prices = new HashMap<>();
    }
}
