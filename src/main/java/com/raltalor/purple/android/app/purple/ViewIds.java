package com.raltalor.purple.android.app.purple;

/**
 * The app's view ids, by the names the code uses.
 */
public final class ViewIds {
    public static final int fragment_container = R.id.fragment_container;
    public static final int toolbar = R.id.toolbar;
    public static final int web_view_container = R.id.web_view_container;
    public static final int progress_bar = R.id.progress_bar;
    public static final int action_open_external = R.id.action_open_external;
    public static final int action_forward = R.id.action_forward;
    public static final int action_back = R.id.action_back;
    public static final int action_reload = R.id.action_reload;
    public static final int web_fragment_container = R.id.web_fragment_container;
    public static final int webview = R.id.webview;
    public static final int onboarding_container = R.id.onboarding_container;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int app_menu = R.id.app_menu;
    public static final int menu_item_icon = R.id.menu_item_icon;
    public static final int menu_item_title = R.id.menu_item_title;
    public static final int emptyView = R.id.emptyView;
    public static final int bookmarksList = R.id.bookmarksList;
    public static final int deleteAllBookmarks = R.id.deleteAllBookmarks;

    public static final int swipe_refresh_layout = R.id.swipe_refresh_layout;
    public static final int issues_recycler_view = R.id.issues_recycler_view;
    public static final int kiosk_header = R.id.kiosk_header;
    public static final int issues_placeholder = R.id.issues_placeholder;
    public static final int issues_footer = R.id.issues_footer;
    public static final int issue_cover = R.id.issue_cover;
    public static final int issue_title = R.id.issue_title;
    public static final int issue_publication = R.id.issue_publication;
    public static final int spinner_image = R.id.spinner_image;
    public static final int spinner_text = R.id.spinner_text;
    public static final int action_issue_filter = R.id.action_issue_filter;
    public static final int links_container = R.id.links_container;
    public static final int title = R.id.title;
    public static final int username = R.id.username;
    public static final int password = R.id.password;
    public static final int sign_up_link = R.id.sign_up_link;
    public static final int forgot_password_link = R.id.forgot_password_link;
    public static final int help_link = R.id.help_link;
    public static final int error_text = R.id.error_text;
    public static final int loading_overlay = R.id.loading_overlay;
    public static final int header_icon = R.id.header_icon;
    public static final int submit_button = R.id.submit_button;
    public static final int login_button = R.id.login_button;

    public static final int channel_view_pager = R.id.channel_view_pager;
    public static final int channel_page_indicator = R.id.channel_page_indicator;
    public static final int channel_previous = R.id.channel_previous;
    public static final int channel_next = R.id.channel_next;
    public static final int channel_swipe_refresh = R.id.channel_swipe_refresh;
    public static final int entitlement_container = R.id.entitlement_container;
    public static final int subscription_list_container = R.id.subscription_list_container;
    public static final int issue_container = R.id.issue_container;
    public static final int subscription_list = R.id.subscription_list;
    public static final int overview_title = R.id.overview_title;
    public static final int overview_publication = R.id.overview_publication;
    public static final int overview_date = R.id.overview_date;
    public static final int overview_description = R.id.overview_description;
    public static final int ITEM_PAGE_CONTAINER = R.id.item_page_container;
    public static final int ISSUE_PAGER = R.id.issue_pager;
    public static final int LOADING_INDICATOR = R.id.loading_indicator;
    public static final int scrollView = R.id.scrollView;
    public static final int issueInfo = R.id.issueInfo;
    public static final int footer = R.id.footer;
    public static final int detailContainer = R.id.detailContainer;
    public static final int subtitle = R.id.subtitle;
    public static final int scaled = R.id.scaled;
    public static final int button = R.id.button;
    public static final int container = R.id.container;
    public static final int description = R.id.description;
    public static final int badge = R.id.badge;
    public static final int status = R.id.status;
    public static final int progress = R.id.progress;
    public static final int container_buttons = R.id.container_buttons;
    public static final int secondary_button = R.id.secondary_button;
    public static final int subscription_banner = R.id.subscription_banner;

    public static final int promoContainer = R.id.promo_container;
    private ViewIds() {
    }
}
