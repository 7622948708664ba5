package com.raltalor.purple.android.app.purple;

/**
 * The reader's configuration flags (bool resources), by the names the code uses.
 */
public final class PresenterFlags {
    /**
     * Ids of bool resources saying whether the issues and articles screens show home as up.
     */
    public static final int ISSUES_FLAG = R.bool.presenter_issues_show_home_as_up;
    public static final int ARTICLES_FLAG = R.bool.presenter_articles_show_home_as_up;
}
