/*
 * Builds the content download URL for an issue and adds query parameters that prove access, chosen
 * by the issue's subscription state. The base builder comes from the request URL helper. For an
 * Issue, the purchases manager decides the state, and the receipt data comes from the subscription
 * code store, the billing manager or the entitlement manager depending on that state.
 */
package com.raltalor.purple.android.kiosk.purple;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.core.purchases.SubscriptionState;
import com.raltalor.purple.android.core.purchases.SubscriptionState.PurchaseResult;
import com.raltalor.purple.android.core.purchases.SubscriptionCode;
import com.raltalor.purple.android.core.purchases.SubscriptionCodesManager;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager;
import com.raltalor.purple.android.kiosk.purple.billing.BillingManager;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.util.url.UrlsKt;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueUriBuilder implements IssueContentUrlBuilder {

    private final KioskPurchasesManager purchasesManager;

    private final SubscriptionCodesManager receiptHelper;

    private final PurpleManagerRequestUrlBuilder networkHelper;

    private final BillingManager billingHelper;

    private final EntitlementManager entitlementManager;

    public IssueUriBuilder(KioskPurchasesManager purchasesManager, SubscriptionCodesManager receiptHelper,
                           PurpleManagerRequestUrlBuilder networkHelper,
                           BillingManager billingHelper, EntitlementManager entitlementManager) {
        this.purchasesManager = purchasesManager;
        this.receiptHelper = receiptHelper;
        this.networkHelper = networkHelper;
        this.billingHelper = billingHelper;
        this.entitlementManager = entitlementManager;
    }

    /**
     * Non-Issue content gets the base URL with no receipt parameters.
     */
    @Override
    public Uri buildUrl(final KioskIssue issue, final String url) {
        Uri.Builder uriBuilder = networkHelper.createUriBuilder(url);

        if (!(issue instanceof Issue)) {
            return uriBuilder.build();
        }

        final Issue purchaseIssue = (Issue) issue;

        final SubscriptionState result = purchasesManager.getSubscriptionStateFor(purchaseIssue);
        Map<String, String> query;

        if (result instanceof PurchaseResult.SubscriptionCodeRequired) {
            // Every stored subscription code is joined with commas and HTML-encoded into one
            // receipt value; codes A and B give receipt A,B. blockingGet waits for the list on the
            // calling thread.
            List<String> receipts = Observable.fromIterable(receiptHelper.getSubscriptionCodes()).map(SubscriptionCode::getCode).toList().blockingGet();
            query = new HashMap<>();
            query.put("receipt", TextUtils.htmlEncode(Joiner.on(',').join(receipts)));
            query.put("providerType", "subscriptionCode");
        } else if (result instanceof PurchaseResult.SubscriptionRequired) {
            // The subscription product that covers this issue is looked up by issue id and release
            // time.
            String subscriptionId = purchasesManager.getSubscriptionProductId(purchaseIssue.getId(), purchaseIssue.getReleaseTime());

            // A subscription-required state with no product id ends the call with
            // IllegalStateException, and no URL is returned.
            if (subscriptionId == null)
                throw new IllegalStateException("issue is marked as bought via subscription but the subscription info is missing");

            // The returned map is written to directly, so getPurchaseParameters must return a
            // mutable map.
            query = billingHelper.getPurchaseParameters(subscriptionId);
            query.put("providerType", billingHelper.getProviderType());
        } else if (result instanceof PurchaseResult.PurchaseRequired) {
            query = new HashMap<>();
            query.put("providerType", "entitlement");
            query.put("receipt", entitlementManager.getReceipt());
        } else if (result instanceof SubscriptionState.Active) {
            // An active state takes its parameters from the issue's own product id and adds no
            // providerType entry.
            query = billingHelper.getPurchaseParameters(purchaseIssue.getProductId());
        } else {
            // Any other state adds no parameters, which gives the same URL as the non-Issue case.
            query = new HashMap<>();
        }

        UrlsKt.appendQueryParameters(uriBuilder, query);

        return uriBuilder.build();
    }
}
