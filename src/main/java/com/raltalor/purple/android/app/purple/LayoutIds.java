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

    private LayoutIds() {
    }
}
