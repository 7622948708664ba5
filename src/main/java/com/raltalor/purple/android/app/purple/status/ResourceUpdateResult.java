/*
 * Holds the outcome of a resource update: success carries no exception and failure a non-null one,
 * so isSuccess only has to check for null.
 */
package com.raltalor.purple.android.app.purple.status;

import com.google.common.base.Preconditions;

public class ResourceUpdateResult {

    private final Exception mException;

    private ResourceUpdateResult(Exception exception) {
        mException = exception;
    }

    public static ResourceUpdateResult failure(Exception exception) {
        // Guava throws NullPointerException on null, so a failure can never read as success.
        Preconditions.checkNotNull(exception);
        return new ResourceUpdateResult(exception);
    }

    public static ResourceUpdateResult success() {
        return new ResourceUpdateResult(null);
    }

    public Exception getException() {
        return mException;
    }

    public boolean isSuccess() {
        return mException == null;
    }

    @Override
    public String toString() {
        return String.format("ResourceUpdateResult{mException=%s}", mException);
    }
}
