package com.raltalor.purple.android.kiosk.purple.entitlement;

import android.content.Context;

import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.kiosk.entitlement.InvalidCredentialsException;

/**
 * A failed call to the entitlement service, with the message the user is shown for it.
 */
public class EntitlementApiError {

    private final Throwable cause;

    public EntitlementApiError(Throwable cause) {
        this.cause = cause;
    }

    /**
     * Only an InvalidCredentialsException gets its own message; any other cause, null included,
     * shows the generic error.
     */
    public String getMessage(Context context) {
        return context.getString(cause instanceof InvalidCredentialsException
                ? StringResources.entitlement_invalid_credentials : StringResources.generic_error);
    }
}
