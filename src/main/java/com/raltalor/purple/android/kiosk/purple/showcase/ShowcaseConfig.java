package com.raltalor.purple.android.kiosk.purple.showcase;

/**
 * What the channel screen's one-time showcase says: its title and text (from the channel options).
 */
public class ShowcaseConfig {

    /**
     * Stored as given, with no check for null or empty values.
     */
    String title;

    String text;

    public ShowcaseConfig(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
