package com.raltalor.purple.android.kiosk.purple.channel;

import com.google.common.base.Optional;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.showcase.ShowcaseConfig;

import java.util.List;

/**
 * What the channel screen shows once loaded: the channel publications with their issues, the
 * layout config and the showcase config, if the channel options have one.
 */
public class ChannelData {

    private final List<Publication> publications;

    private final ChannelLayout layout;

    /**
     * Absent, not null, when the options name no showcase.
     */
    private final Optional<ShowcaseConfig> showcaseConfig;

    /**
     * The list is kept as given; this constructor does not copy it.
     */
    public ChannelData(List<Publication> publications, ChannelLayout layout, Optional<ShowcaseConfig> showcaseConfig) {
        this.publications = publications;
        this.layout = layout;
        this.showcaseConfig = showcaseConfig;
    }

    public List<Publication> getPublications() {
        return publications;
    }

    public ChannelLayout getLayout() {
        return layout;
    }

    public Optional<ShowcaseConfig> getShowcaseConfig() {
        return showcaseConfig;
    }
}
