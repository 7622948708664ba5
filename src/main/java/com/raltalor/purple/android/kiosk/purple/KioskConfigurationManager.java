package com.raltalor.purple.android.kiosk.purple;

import android.content.res.Resources;

import com.raltalor.purple.android.app.purple.R;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

import java.util.Comparator;

/**
 * The kiosk's configuration, read from the app's resources (config_kiosk.xml).
 */
public class KioskConfigurationManager {

    /**
     * Every getter reads its resource on each call and nothing is cached here, so the values are
     * whatever the Resources object passed in resolves.
     */
    private final Resources resources;

    /**
     * Values come from the app's resources, so qualified resource folders can give different
     * settings per device configuration.
     */
    public KioskConfigurationManager(Resources resources) {
        this.resources = resources;
    }

    /** Whether users sign in to an entitlement service to get their issues. */
    public boolean isEntitlementEnabled() {
        return resources.getBoolean(R.bool.kiosk_entitlement_enabled);
    }

    /** Whether issues can still be bought when entitlement is enabled. */
    public boolean isPurchaseWithEntitlementEnabled() {
        return resources.getBoolean(R.bool.kiosk_purchase_with_entitlement_enabled);
    }

    /**
     * The stored flag has the negative sense. isPurchaseEnabled inverts it for callers that want
     * the positive one.
     */
    public boolean isPurchasesDisabled() {
        return resources.getBoolean(R.bool.kiosk_purchases_disabled);
    }

    /** Whether issues can be bought in the app. */
    public boolean isPurchaseEnabled() {
        return !isPurchasesDisabled();
    }

    /** Whether every issue is free to read. */
    public boolean isFreeAccessEnabled() {
        return resources.getBoolean(R.bool.kiosk_free_access_enabled);
    }

    /** The kiosk's server, which also serves the content packages: the app's backend. */
    public String getBaseUrl() {
        return resources.getString(R.string.purple_base_url);
    }

    /** The app's id at the kiosk's server. */
    public String getAppId() {
        return resources.getString(R.string.purple_app_id);
    }

    /** Whether a downloading issue is left closed once readable, instead of opening in the reader. */
    public boolean isAutoOpenDisabled() {
        return resources.getBoolean(R.bool.kiosk_auto_open_disabled);
    }

    /** Whether the issue list offers a filter for the user's own issues. */
    public boolean isOwnedIssuesEnabled() {
        return resources.getBoolean(R.bool.kiosk_owned_issues_enabled);
    }

    /** Whether the issue list offers a filter for the issues of the user's subscriptions. */
    public boolean isSubscriptionsEnabled() {
        return resources.getBoolean(R.bool.kiosk_subscriptions_enabled);
    }

    /** The order of the issue list: newest first. */
    public Comparator<Issue> getIssueSortOrder() {
        // This is the one setting not read from resources. Every call returns the same shared
        // comparator, so the order can't be changed in config_kiosk.xml.
        return IssueComparator.INSTANCE;
    }

    /** Whether publications can be subscribed to in the store. */
    public boolean isSubscriptionEnabled() {
        return resources.getBoolean(R.bool.kiosk_subscription_enabled);
    }

    /** Whether the user can enter subscription codes. */
    public boolean isSubscriptionCodesEnabled() {
        return resources.getBoolean(R.bool.kiosk_subscription_codes_enabled);
    }

    /** Whether the login form offers a trial (shows its title). */
    public boolean isEntitlementTrialEnabled() {
        return resources.getBoolean(R.bool.kiosk_entitlement_trial_enabled);
    }

    /** The login form's links; an empty one is not shown. */
    public String getEntitlementSignUpUrl() {
        return resources.getString(R.string.kiosk_entitlement_sign_up_url);
    }

    /**
     * This link follows the same rule as the sign-up link: an empty string hides it.
     */
    public String getEntitlementForgotPasswordUrl() {
        return resources.getString(R.string.kiosk_entitlement_forgot_password_url);
    }

    /**
     * This one also follows that rule: an empty string hides the help link.
     */
    public String getEntitlementHelpUrl() {
        return resources.getString(R.string.kiosk_entitlement_help_url);
    }

    /** Whether a newer version of a downloaded issue is downloaded without being asked for. */
    public boolean isAutoDownloadEnabled() {
        return resources.getBoolean(R.bool.kiosk_auto_download_enabled);
    }

    /** Whether the app is only a kiosk: no channels, issue details, publications or local issue list. */
    public boolean isKioskOnlyMode() {
        return resources.getBoolean(R.bool.kiosk_only_mode);
    }

    /** Whether the kiosk has a channel screen. */
    public boolean isChannelsEnabled() {
        return resources.getBoolean(R.bool.kiosk_channels_enabled);
    }

    /** Whether issues have a detail and purchase screen. */
    public boolean isIssueDetailEnabled() {
        return resources.getBoolean(R.bool.kiosk_issue_detail_enabled);
    }

    /** Whether the entitlement login can run as an OAuth login in the browser. */
    public boolean isOauthLoginEnabled() {
        return resources.getBoolean(R.bool.kiosk_oauth_login_enabled);
    }

    /** The action URL of the app's first screen. */
    public String getInitialScreenUrl() {
        return resources.getString(R.string.kiosk_initial_screen_url);
    }

    /** The Purple Manager (the app's backend), which also serves the OAuth login. */
    public String getPurpleManagerUrl() {
        // It has no resource of its own and always equals getBaseUrl, so changing purple_base_url
        // moves the kiosk server and the OAuth login together.
        return getBaseUrl();
    }

    /** Whether a package whose download the server refused for want of payment is deleted. */
    public boolean shouldDeleteUnpaidPackages() {
        return resources.getBoolean(R.bool.kiosk_delete_unpaid_packages);
    }

    /** Whether the user's subscriptions are managed in the app (the manage-subscriptions screen). */
    public boolean isSubscriptionManagementEnabled() {
        return resources.getBoolean(R.bool.kiosk_subscription_management_enabled);
    }

    /** Whether the user's subscriptions are managed outside the app. */
    public boolean isExternalSubscriptionManagementEnabled() {
        return resources.getBoolean(R.bool.kiosk_external_subscription_management_enabled);
    }

    /** Whether issues are had through subscriptions only. */
    public boolean isSubscriptionOnlyMode() {
        return resources.getBoolean(R.bool.kiosk_subscription_only_mode);
    }

    /** Whether reading needs the user to be logged in. */
    public boolean isLoginRequired() {
        return resources.getBoolean(R.bool.kiosk_login_required);
    }

    /** Whether an unpaid issue's info card shows the subscription banner (on tablets). */
    public boolean isSubscriptionBannerEnabled() {
        return resources.getBoolean(R.bool.kiosk_subscription_banner_enabled);
    }
}
