/*
 * Carries six references set once in the constructor and returned unchanged by the getters; none
 * is checked for null. It is the only argument of the TrackingService constructor, so it is how
 * each plugin reaches the application and the app's managers.
 */
package com.raltalor.purple.android.app.tracking;

import android.app.Application;

import com.raltalor.purple.android.app.ActionUrlManager;
import com.raltalor.purple.android.app.consent.ConsentManagementPlatform;
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager;
import com.raltalor.purple.android.app.push.PushManager;

/**
 * What a {@link TrackingService} gets to work with: the application and the app's services.
 */
public class TrackingServiceContext {

    private final Application application;
    /**
     * Lets a service reach back into tracking, for example to see the other services through
     * getTrackingServices.
     */
    private final TrackingManager trackingManager;
    private final AppConfigurationManager appConfigurationManager;
    private final ActionUrlManager actionUrlManager;
    /**
     * Through it a service can read the push token and register a PushListener for messages and
     * token changes.
     */
    private final PushManager pushManager;
    /**
     * Pairs with TrackingService's getVendorId and onConsentUpdated, which tie each plugin to the
     * consent platform.
     */
    private final ConsentManagementPlatform consentManagementPlatform;

    public TrackingServiceContext(final Application application,
                                  final TrackingManager trackingManager,
                                  final AppConfigurationManager appConfigurationManager,
                                  final ActionUrlManager actionUrlManager,
                                  final PushManager pushManager,
                                  final ConsentManagementPlatform consentManagementPlatform) {
        this.application = application;
        this.trackingManager = trackingManager;
        this.appConfigurationManager = appConfigurationManager;
        this.actionUrlManager = actionUrlManager;
        this.pushManager = pushManager;
        this.consentManagementPlatform = consentManagementPlatform;
    }

    public Application getApplication() {
        return application;
    }

    public TrackingManager getTrackingManager() {
        return trackingManager;
    }

    public AppConfigurationManager getAppConfigurationManager() {
        return appConfigurationManager;
    }

    public ActionUrlManager getActionUrlManager() {
        return actionUrlManager;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public ConsentManagementPlatform getConsentManagementPlatform() {
        return consentManagementPlatform;
    }
}
