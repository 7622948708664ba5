package com.raltalor.purple.android.kiosk.purple.model.issue;

import org.json.JSONObject;
import com.raltalor.purple.android.kiosk.purple.model.JsonUtils;
import android.content.ContentValues;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.PurchasableContent;
import com.raltalor.purple.android.kiosk.purple.model.catalog.IssueAsset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;

import java.util.ArrayList;
import java.util.List;

/**
 * An issue of a publication (table issues), with its thumbnails and its preview issue, if any. An
 * issue with a product id is sold on its own.
 */
@Entity(tableName = "issues", primaryKeys = "id")
public class Issue extends KioskIssue implements PurchasableContent {

    @ColumnInfo(name = "publication_id")
    private String publicationId;

    @ColumnInfo(name = "alias")
    private String alias;

    @ColumnInfo(name = "product_id")
    private String productId;

    /** Release time in milliseconds since the epoch. */
    @ColumnInfo(name = "release_time")
    private long releaseTime;

    @ColumnInfo(name = "sort_order")
    private int sortOrder;

    /**
     * Not stored. It stays null until setPublication is called, and while it is null
     * requiresSubscription is false.
     */
    @Ignore
    private Publication publication;

    @Ignore
    private final List<IssueAsset> thumbnails = new ArrayList<>();

    @Ignore
    private PaidIssue previewIssue;

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    public String getContentAlias() {
        return getAlias();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(long releaseTime) {
        this.releaseTime = releaseTime;
    }

    /** Whether the issue is announced but not yet released: its release time is still ahead. */
    public boolean isComingSoon() {
        // Uses the device clock. A release time 1000 ms ahead gives true, and one equal to now
        // gives false.
        return releaseTime > System.currentTimeMillis();
    }

    /** Whether the issue is had only through its publication's subscriptions: it has no product of its own. */
    public boolean requiresSubscription() {
        // With no product id, the issue needs a subscription only if its linked publication offers
        // at least one. For example, productId null plus one subscription gives true, while
        // productId null plus no subscriptions gives false.
        return productId == null && publication != null && !publication.getSubscriptions().isEmpty();
    }

    /** Whether reading the issue needs a purchase, a subscription or an entitlement. */
    public boolean isEntitlementRequired() {
        // True for an issue with a product id, or for one sold by subscription. False for a free
        // issue, including one not yet linked to its publication.
        return productId != null || requiresSubscription();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Publication getPublication() {
        return publication;
    }

    /** Links the issue to its publication. */
    public void setPublication(Publication publication) {
        // The publication must not be null. publicationId is copied from it so toContentValues
        // writes the link.
        this.publication = publication;
        this.publicationId = publication.getId();
    }

    public List<IssueAsset> getThumbnails() {
        return thumbnails;
    }

    /** The URL of the issue's cover image (its first thumbnail), or "" if it has none. */
    public String getThumbnailUrl() {
        // With no thumbnails, or a first thumbnail whose URL is null, the result is "" and never
        // null.
        return thumbnails.isEmpty() || thumbnails.get(0).getUrl() == null ? "" : thumbnails.get(0).getUrl();
    }

    /** Whether the issue is sold on its own: it has a product id. */
    public boolean isPurchasable() {
        // An empty product id counts as none here.
        return productId != null && !productId.isEmpty();
    }

    /** The issue's number of pages: its "numberOfPages" property, 0 if not given. */
    public int getNumberOfPages() {
        final String pages = getMetadata().getProperties().get("numberOfPages");
        try {
            // Surrounding spaces are trimmed, so " 48 " gives 48. "48 pages", a missing property
            // and anything else unparsable give 0.
            return pages == null ? 0 : Integer.parseInt(pages.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The issue's description: its "description" property, or null. */
    public String getDescription() {
        return getMetadata().getProperties().get("description");
    }

    public PaidIssue getPreviewIssue() {
        return previewIssue;
    }

    public void setPreviewIssue(PaidIssue previewIssue) {
        this.previewIssue = previewIssue;
    }

    /** Fills the values (cleared first) with this row. */
    public void toContentValues(ContentValues values) {
        // Cleared first so a reused ContentValues keeps no stale key. The publication, thumbnails
        // and preview issue are not written.
        values.clear();
        values.put("id", getId());
        values.put("name", getName());
        values.put("version", getVersion());
        values.put("content_length", getContentSize());
        values.put("publication_id", publicationId);
        values.put("alias", alias);
        values.put("product_id", productId);
        values.put("release_time", releaseTime);
        values.put("sort_order", sortOrder);
    }

    public static Issue fromContentValues(ContentValues values) {
        final Issue issue = new Issue();
        issue.setId(values.getAsString("id"));
        issue.setName(values.getAsString("name"));
        issue.setVersion(values.getAsInteger("version"));
        issue.setContentSize(values.getAsLong("content_length"));
        issue.publicationId = values.getAsString("publication_id");
        issue.alias = values.getAsString("alias");
        issue.productId = values.getAsString("product_id");
        // release_time and sort_order must be present. A missing key gives null, and unboxing that
        // into a primitive throws.
        issue.releaseTime = values.getAsLong("release_time");
        issue.sortOrder = values.getAsInteger("sort_order");
        return issue;
    }

    /** The item as the storefront page reads it. */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        JsonUtils.putString(json, "id", getId());
        JsonUtils.putString(json, "publicationId", getPublicationId());
        JsonUtils.putString(json, "alias", getAlias());
        JsonUtils.putString(json, "name", getName());
        JsonUtils.putValue(json, "version", getVersion());
        JsonUtils.putString(json, "productId", getProductId());
        // Sent as epoch milliseconds, the same unit as the field.
        JsonUtils.putValue(json, "releaseTime", getReleaseTime());
        JsonUtils.putValue(json, "sortOrder", getSortOrder());
        JsonUtils.putValue(json, "contentSize", getContentSize());
        JsonUtils.putValue(json, "properties", JsonUtils.toJson(getProperties()));
        return json;
    }
}
