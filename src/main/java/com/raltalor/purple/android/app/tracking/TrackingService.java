package com.raltalor.purple.android.app.tracking;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltalor.purple.android.app.tracking.action.ActionEvent;
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent;
import com.raltalor.purple.android.app.tracking.view.ViewEvent;

/**
 * A tracking plugin (one analytics vendor). Plugins are named in the manifest's meta-data and
 * created by reflection through the public {@code (TrackingServiceContext)} constructor; the
 * tracking manager hands them only what their tracking config enables.
 */
public abstract class TrackingService {

    private final TrackingServiceContext context;

    /**
     * Subclasses need a public constructor taking only a TrackingServiceContext. Plugins are
     * created by reflection through that signature, so a class without it cannot be created.
     */
    public TrackingService(@NonNull final TrackingServiceContext context) {
        this.context = context;
    }

    @NonNull
    protected TrackingServiceContext getContext() {
        return context;
    }

    @NonNull
    public abstract String getName();

    @NonNull
    public abstract String getVersionInfo();

    /** The vendor's id at the consent management platform. */
    @NonNull
    public abstract String getVendorId();

    /** The key of this service's entry in the tracking config; null uses the default entry only. */
    @Nullable
    public abstract String getConfigKey();

    public abstract void onConsentUpdated(boolean consentGiven);

    /** Sets the user attribute {@code key} under the vendor's attribute {@code name}. */
    public abstract void setAttribute(@NonNull String key, @NonNull String name, @Nullable String value);

    /**
     * The boolean form of the attribute; the manager's setUserAttribute takes booleans.
     */
    public abstract void setAttribute(@NonNull String key, @NonNull String name, boolean value);

    /**
     * eventConfig is the config entry listed under the event's name; its parameters carry what the
     * vendor call needs.
     */
    public abstract void trackAction(@NonNull ActionEvent event, @NonNull TrackingServiceConfig.EventConfig eventConfig);

    public abstract void trackView(@NonNull ViewEvent event, @NonNull TrackingServiceConfig.EventConfig eventConfig);

    public abstract void trackPurchase(@NonNull PurchaseEvent event, @NonNull TrackingServiceConfig.EventConfig eventConfig);

    public abstract void handleDeepLink(@NonNull Uri uri);
}
