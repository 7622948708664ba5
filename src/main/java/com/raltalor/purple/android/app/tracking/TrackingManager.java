/*
 * Each event kind has its own track method, matching TrackingService's trackAction, trackView and
 * trackPurchase, which also need that event's EventConfig.
 */
package com.raltalor.purple.android.app.tracking;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.app.tracking.action.ActionEvent;
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent;
import com.raltalor.purple.android.app.tracking.view.ViewEvent;

import java.util.List;

/**
 * The app's tracking: hands events, user attributes and deep links to the tracking services.
 */
public interface TrackingManager {

    void trackActionEvent(@NonNull ActionEvent actionEvent);

    void trackViewEvent(@NonNull ViewEvent viewEvent);

    void trackPurchaseEvent(@NonNull PurchaseEvent purchaseEvent);

    /**
     * Services also take the vendor's attribute name, which the attributes config holds as the
     * event's "name" parameter.
     */
    void setUserAttribute(@NonNull String key, boolean value);

    @NonNull
    List<TrackingService> getTrackingServices();

    boolean hasTrackingServices();

    void handleDeepLink(@NonNull Uri uri);
}
