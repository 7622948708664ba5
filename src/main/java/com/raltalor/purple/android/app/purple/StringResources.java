/*
 * Maps generated R.string ids to the names the code uses. Each field copies the id the build
 * assigned, so passing app_name to Context.getString yields its text, while the field itself is
 * only a number. Renaming a string in XML means updating its line here.
 */
package com.raltalor.purple.android.app.purple;

/**
 * The app's string resources, by the names the code uses.
 */
public final class StringResources {
    /**
     * app_name and the version fields below are plain string resources, so Resources.getString
     * returns them per locale like any other text.
     */
    public static final int app_name = R.string.app_name;
    /**
     * The version name and code come back as strings, so any numeric comparison has to parse the
     * text first.
     */
    public static final int app_version_name = R.string.app_version_name;
    public static final int app_version_code = R.string.app_version_code;
    public static final int base_version = R.string.base_version;
    public static final int base_build = R.string.base_build;
    public static final int shipped_resources_version = R.string.shipped_resources_version;
    public static final int app_status_forbidden_title = R.string.app_status_forbidden_title;
    public static final int app_status_forbidden_message = R.string.app_status_forbidden_message;
    public static final int app_status_forbidden_close = R.string.app_status_forbidden_close;
    public static final int app_status_update_title = R.string.app_status_update_title;
    public static final int app_status_update_message = R.string.app_status_update_message;
    public static final int app_status_update_button = R.string.app_status_update_button;
    public static final int app_version = R.string.app_version;
    public static final int app_version_label = R.string.app_version_label;
    public static final int developer_tools_connection_label = R.string.developer_tools_connection_label;
    public static final int developer_tools_device_id_label = R.string.developer_tools_device_id_label;
    public static final int developer_tools_device_label = R.string.developer_tools_device_label;
    public static final int developer_tools_manufacturer_label = R.string.developer_tools_manufacturer_label;
    public static final int developer_tools_model_label = R.string.developer_tools_model_label;
    public static final int developer_tools_os_version_label = R.string.developer_tools_os_version_label;
    public static final int developer_tools_version_label = R.string.developer_tools_version_label;
    /**
     * Both the field and the resource are upper case, TITLE. It is unrelated to ViewIds.title,
     * which is an R.id value.
     */
    public static final int TITLE = R.string.TITLE;
    /**
     * dialogOk and dialog_ok further down are two separate resources, so changing the text of one
     * leaves the other as it was.
     */
    public static final int dialogOk = R.string.dialogOk;
    public static final int dialogCancel = R.string.dialogCancel;
    public static final int web_error_title = R.string.web_error_title;
    public static final int web_error_message = R.string.web_error_message;
    /**
     * These ids resolve through Resources like any text. If the resolved text serves as a
     * preferences key, changing or translating it leaves data saved under the old key unread.
     */
    public static final int pref_onboarding_version = R.string.pref_onboarding_version;
    public static final int app_menu_open = R.string.app_menu_open;
    public static final int app_menu_close = R.string.app_menu_close;
    public static final int app_menu_settings = R.string.app_menu_settings;
    public static final int app_menu_show_current_issue = R.string.app_menu_show_current_issue;
    public static final int search_query_too_short = R.string.search_query_too_short;
    public static final int bookmarksTitle = R.string.bookmarksTitle;
    /**
     * Besides dialogTitle there are error_dialog_title and issue_error_title. Each is its own
     * resource, so a wording change must be made in every one that is shown.
     */
    public static final int dialogTitle = R.string.dialogTitle;
    public static final int dialogMessage = R.string.dialogMessage;
    public static final int positiveButton = R.string.positiveButton;
    public static final int negativeButton = R.string.negativeButton;
    /**
     * delete_bookmark_* here and delete_issue_* further down are separate title and message pairs,
     * and each pair is worded on its own.
     */
    public static final int delete_bookmark_title = R.string.delete_bookmark_title;
    public static final int delete_bookmark_message = R.string.delete_bookmark_message;

    public static final int filter_all = R.string.filter_all;
    public static final int filter_downloaded = R.string.filter_downloaded;
    public static final int filter_owned = R.string.filter_owned;
    public static final int filter_subscriptions = R.string.filter_subscriptions;
    public static final int issue_transition_tag = R.string.issue_transition_tag;
    public static final int purchase_failed_message = R.string.purchase_failed_message;
    public static final int error_dialog_title = R.string.error_dialog_title;
    public static final int generic_error = R.string.generic_error;
    public static final int entitlement_invalid_credentials = R.string.entitlement_invalid_credentials;
    /**
     * login_title and relogin_title are distinct resources, so changing one leaves the other
     * unchanged.
     */
    public static final int login_title = R.string.login_title;
    public static final int relogin_title = R.string.relogin_title;
    public static final int login_submit = R.string.login_submit;
    public static final int email_title = R.string.email_title;
    public static final int email_submit = R.string.email_submit;
    public static final int login_button_label = R.string.login_button_label;
    public static final int account_title = R.string.account_title;
    public static final int account_message = R.string.account_message;
    public static final int account_logout = R.string.account_logout;
    public static final int delete_issue_title = R.string.delete_issue_title;
    public static final int delete_issue_message = R.string.delete_issue_message;

    public static final int subscription_list_subscribe = R.string.subscription_list_subscribe;
    /**
     * This is a resource apart from subscription_list_subscribe. If it carries a placeholder for
     * the price, callers must supply a matching argument.
     */
    public static final int subscription_list_subscribe_price = R.string.subscription_list_subscribe_price;
    public static final int purchase_dialog_title = R.string.purchase_dialog_title;
    public static final int purchase_dialog_message = R.string.purchase_dialog_message;
    public static final int purchase_dialog_purchase = R.string.purchase_dialog_purchase;
    public static final int purchase_dialog_cancel = R.string.purchase_dialog_cancel;
    /**
     * The purchase_unavailable_* texts are separate from purchase_failed_message above and from
     * issue_error_billing_unavailable further down.
     */
    public static final int purchase_unavailable_title = R.string.purchase_unavailable_title;
    public static final int purchase_unavailable_message = R.string.purchase_unavailable_message;
    public static final int purchase_unavailable_ok = R.string.purchase_unavailable_ok;
    /**
     * The four update_issue_dialog_* entries and the two offline_dialog_* entries are independent
     * resources, and no field here links a dialog's title to its buttons.
     */
    public static final int update_issue_dialog_title = R.string.update_issue_dialog_title;
    public static final int update_issue_dialog_message = R.string.update_issue_dialog_message;
    public static final int update_issue_dialog_update = R.string.update_issue_dialog_update;
    public static final int update_issue_dialog_open = R.string.update_issue_dialog_open;
    public static final int offline_dialog_title = R.string.offline_dialog_title;
    public static final int offline_dialog_message = R.string.offline_dialog_message;

    public static final int channel_article_transition = R.string.channel_article_transition;
    public static final int pref_channel_showcase_shown = R.string.pref_channel_showcase_shown;
    /**
     * This upper-case field stands for the resource storage_id_key. The same caution as for the
     * pref_ entries holds if its text is used as a key.
     */
    public static final int STORAGE_ID_KEY = R.string.storage_id_key;
    public static final int error_issue_not_available = R.string.error_issue_not_available;
    public static final int dialog_ok = R.string.dialog_ok;
    /**
     * The two description templates are separate resources. If they carry format placeholders,
     * callers must pass arguments that match each one.
     */
    public static final int issue_description_template = R.string.issue_description_template;
    public static final int issue_description_template_coming_soon = R.string.issue_description_template_coming_soon;
    public static final int issue_buy = R.string.issue_buy;
    public static final int issue_download = R.string.issue_download;
    public static final int issue_coming_soon = R.string.issue_coming_soon;
    public static final int issue_open = R.string.issue_open;
    public static final int issue_download_toggle = R.string.issue_download_toggle;
    public static final int issue_badge_coming_soon = R.string.issue_badge_coming_soon;
    public static final int issue_badge_update = R.string.issue_badge_update;
    public static final int issue_status_incomplete = R.string.issue_status_incomplete;
    public static final int issue_subscription_banner = R.string.issue_subscription_banner;
    /**
     * issue_error_title pairs by name with the issue_error_* messages after it, and each of those
     * messages is a separate resource.
     */
    public static final int issue_error_title = R.string.issue_error_title;
    public static final int issue_error_not_enough_space = R.string.issue_error_not_enough_space;
    public static final int issue_error_package_not_found = R.string.issue_error_package_not_found;
    public static final int issue_error_download = R.string.issue_error_download;
    public static final int issue_error_billing_unavailable = R.string.issue_error_billing_unavailable;
    public static final int cleanup_warning_message = R.string.cleanup_warning_message;

    /**
     * The private constructor keeps this a holder of constants that cannot be instantiated from
     * outside.
     */
    private StringResources() {
    }
}
