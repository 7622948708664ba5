/*
 * Gives the code fixed names for generated R.layout ids. Each field copies one id and holds no
 * other logic.
 */
package com.raltalor.purple.android.app.purple;

/**
 * The app's layouts, by the names the code uses.
 */
public final class LayoutIds {
    public static final int activity_kiosk = R.layout.activity_kiosk;
    public static final int fragment_web = R.layout.fragment_web;
    public static final int fragment_web_view = R.layout.fragment_web_view;
    public static final int fragment_onboarding = R.layout.fragment_onboarding;
    public static final int fragment_kiosk = R.layout.fragment_kiosk;
    /**
     * These menu_* ids are layouts that are inflated as views, not menu resources.
     */
    public static final int menu_item = R.layout.menu_item;
    public static final int menu_search = R.layout.menu_search;
    public static final int menu_image = R.layout.menu_image;
    public static final int menu_separator = R.layout.menu_separator;
    public static final int menu_spacer = R.layout.menu_spacer;
    public static final int menu_top_placeholder = R.layout.menu_top_placeholder;
    /**
     * It has the same field name as MenuResources.bookmarks, but this one is the layout id, not
     * the menu, and the two are distinct resources.
     */
    public static final int bookmarks = R.layout.bookmarks;

    public static final int fragment_kiosk_issues = R.layout.fragment_kiosk_issues;
    public static final int list_item_issue = R.layout.list_item_issue;
    public static final int issue_filter_spinner = R.layout.issue_filter_spinner;
    public static final int issue_filter_spinner_item = R.layout.issue_filter_spinner_item;
    public static final int issue_filter_dropdown_item = R.layout.issue_filter_dropdown_item;
    public static final int fragment_entitlement_login = R.layout.fragment_entitlement_login;
    public static final int fragment_entitlement_simple = R.layout.fragment_entitlement_simple;

    public static final int fragment_channel = R.layout.fragment_channel;
    public static final int fragment_issue_detail = R.layout.fragment_issue_detail;
    public static final int fragment_subscription_list = R.layout.fragment_subscription_list;
    public static final int fragment_issue_overview = R.layout.fragment_issue_overview;
    /**
     * The field name differs from the layout's name, fragment_multi_issue, so trace this layout by
     * the R.layout name on the right, not by the field.
     */
    public static final int FRAGMENT_MULTI_ISSUE = R.layout.fragment_multi_issue;
    /**
     * Named differently from its layout, fragment_issue_purchase, as are fragmentPromo
     * (fragment_promo) and issueInfoView (view_issue_info) below.
     */
    public static final int issuePurchaseFragment = R.layout.fragment_issue_purchase;

    public static final int fragmentPromo = R.layout.fragment_promo;
    public static final int issueInfoView = R.layout.view_issue_info;

    /**
     * The private constructor keeps this a holder of constants that cannot be instantiated from
     * outside.
     */
    private LayoutIds() {
    }
}
