package com.raltalor.purple.android.kiosk.purple.channel;

/**
 * How the channel screen is laid out in one orientation: its previous/next arrows and its page
 * indicator, and where the indicator sits ("center", "left" or "right").
 */
public class ChannelLayoutConfig {

    /**
     * These initial values are the defaults for keys the JSON leaves out.
     */
    public boolean showNavigationArrows = true;

    public boolean showPageIndicator = true;

    public String pageIndicatorPosition = "center";
}
