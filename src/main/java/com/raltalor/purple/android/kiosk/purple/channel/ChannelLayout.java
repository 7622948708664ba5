package com.raltalor.purple.android.kiosk.purple.channel;

/**
 * The channel screen's layout config, one per orientation (the app resource "channel_layout.json",
 * read by {@link ChannelConfigLoader}).
 */
public class ChannelLayout {

    /**
     * Initialised here so that an orientation missing from the JSON still gets the default config.
     */
    private ChannelLayoutConfig portrait = new ChannelLayoutConfig();

    private ChannelLayoutConfig landscape = new ChannelLayoutConfig();

    public ChannelLayoutConfig getPortraitConfig() {
        return portrait;
    }

    public ChannelLayoutConfig getLandscapeConfig() {
        return landscape;
    }
}
