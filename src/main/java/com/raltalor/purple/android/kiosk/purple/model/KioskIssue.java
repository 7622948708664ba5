package com.raltalor.purple.android.kiosk.purple.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Ignore;

import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A downloadable item of the kiosk: an issue, a preview issue or the promo content. Its content
 * package is made of its content bundles and assets; in this kiosk the package carries the item's
 * id.
 */
public abstract class KioskIssue {

    @NonNull
    @ColumnInfo(name = "id")
    private String id = "";

    @ColumnInfo(name = "name")
    private String name;

    @ColumnInfo(name = "version")
    private int version;

    @ColumnInfo(name = "content_length")
    private long contentSize;

    /**
     * Not Room columns: these lists live only in memory and start empty.
     */
    @Ignore
    private final List<ContentBundle> contentBundles = new ArrayList<>();

    @Ignore
    private final List<Asset> assets = new ArrayList<>();

    @Ignore
    private final List<Property> properties = new ArrayList<>();

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    /** The id the item's content package carries. */
    public String getContentId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public List<ContentBundle> getContentBundles() {
        return contentBundles;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** The item's properties by name. */
    public Metadata getMetadata() {
        // Built anew on each call, in property order. A repeated name keeps its last value.
        final Map<String, String> map = new LinkedHashMap<>();
        for (Property property : properties) {
            map.put(property.getName(), property.getValue());
        }
        return new Metadata(map);
    }

    /** Whether the issue's pages may be shared: its "shareable" property, as "channel" marks a channel. */
    public boolean isShareable() {
        // Only the exact lowercase text "true" counts; a missing property reads as false.
        return "true".equals(getMetadata().getProperties().get("shareable"));
    }

    /** The name the reader shows and tracks the item's content under. */
    public String getContentName() {
        return name;
    }

    /** The alias the item's content is known under, if any. */
    public String getContentAlias() {
        return null;
    }

    /** Whether the item is a preview of another issue. */
    public boolean getPreview() {
        return false;
    }

    /** Whether the reader offers sharing for this item's pages even where sharing is off: its "forceContentSharing" property. */
    public boolean getForceContentSharingEnabled() {
        // Same rule as isShareable: only exactly "true" turns this on.
        return "true".equals(getMetadata().getProperties().get("forceContentSharing"));
    }

    /** Whether the reader hides its share icon for this item: its "shareIconDisabled" property. */
    public boolean getShareIconDisabled() {
        // Same rule as isShareable: only exactly "true" turns this on.
        return "true".equals(getMetadata().getProperties().get("shareIconDisabled"));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", version=" + version + "}";
    }
}
