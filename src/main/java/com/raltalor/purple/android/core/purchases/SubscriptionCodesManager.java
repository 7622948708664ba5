package com.raltalor.purple.android.core.purchases;

import java.util.Collections;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The subscription codes the user entered: stored on the device, checked with the subscription
 * server.
 */
public interface SubscriptionCodesManager {

    /**
     * The codes currently stored on the device.
     */
    Set<SubscriptionCode> getSubscriptionCodes();

    /** Checks the codes with the server and stores those it takes. */
    Single<SubscriptionCodesAddResult> checkCodesOnline(Set<String> codes);

    /** Removes the codes and checks the remaining ones again. */
    Single<SubscriptionCodesRemoveResult> checkSubscriptionCodes(Set<String> codes);

    /**
     * Emits a SubscriptionCodesEvent, which carries no data, when the stored codes change.
     */
    Observable<SubscriptionCodesEvent> observeEvents();

    /** Codes newly stored, and the codes the server reported active. */
    final class SubscriptionCodesAddResult {
        private final Set<String> addedCodes;
        private final Set<String> activeCodes;

        /**
         * The empty result: no code was added and none is active.
         */
        public SubscriptionCodesAddResult() {
            this(Collections.<String>emptySet(), Collections.<String>emptySet());
        }

        /**
         * The given sets are kept as they are, not copied, so changing them later changes this
         * result.
         */
        public SubscriptionCodesAddResult(Set<String> addedCodes, Set<String> activeCodes) {
            this.addedCodes = addedCodes;
            this.activeCodes = activeCodes;
        }

        public Set<String> getAddedCodes() {
            return addedCodes;
        }

        public Set<String> getActiveCodes() {
            return activeCodes;
        }
    }

    /** Codes removed, and the codes that remain. */
    final class SubscriptionCodesRemoveResult {
        private final Set<String> removedCodes;
        private final Set<String> remainingCodes;

        public SubscriptionCodesRemoveResult(Set<String> removedCodes, Set<String> remainingCodes) {
            this.removedCodes = removedCodes;
            this.remainingCodes = remainingCodes;
        }

        public Set<String> getRemovedCodes() {
            return removedCodes;
        }

        public Set<String> getRemainingCodes() {
            return remainingCodes;
        }
    }

    /** A change of the stored codes. */
    final class SubscriptionCodesEvent {
    }
}
