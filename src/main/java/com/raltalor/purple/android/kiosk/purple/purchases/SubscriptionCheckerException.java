package com.raltalor.purple.android.kiosk.purple.purchases;

/**
 * A subscription check that gave no answer: no connection, a failed request, or access denied by
 * the server ({@link SubscriptionCheckerForbiddenException}).
 */
public class SubscriptionCheckerException extends Exception {

    /**
     * Package-private: callers get these only from the factories below.
     */
    SubscriptionCheckerException(String message) {
        super(message);
    }

    public static SubscriptionCheckerException noConnection() {
        return new SubscriptionCheckerException("No connection");
    }

    public static SubscriptionCheckerException requestFailed() {
        return new SubscriptionCheckerException("Subscription request failed");
    }

    /**
     * The subtype lets callers tell a refusal from a failed request by type.
     */
    public static SubscriptionCheckerException accessDenied() {
        return new SubscriptionCheckerForbiddenException();
    }

    /** The server refused the receipt or code (402 or 403). */
    public static class SubscriptionCheckerForbiddenException extends SubscriptionCheckerException {
        SubscriptionCheckerForbiddenException() {
            super("Access denied");
        }
    }
}
