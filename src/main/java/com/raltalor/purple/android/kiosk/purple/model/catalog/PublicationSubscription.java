/*
 * Holds a subscriptions row that ties a store product id to a publication, with a back-issues flag
 * and a property list kept only in memory. toContentValues and fromContentValues cover the four
 * columns, and the flag is read back as an integer. toJson adds the properties for the storefront
 * page. A Publication keeps these in its subscriptions list, and an Issue without a product id of
 * its own counts as subscription-only when that list is not empty.
 */
package com.raltalor.purple.android.kiosk.purple.model.catalog;

import org.json.JSONObject;
import com.raltalor.purple.android.kiosk.purple.model.JsonUtils;
import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription offered for a publication (table subscriptions).
 */
@Entity(tableName = "subscriptions")
public class PublicationSubscription {

    /**
     * Defaults to "" so the non-null primary key holds before setId or fromContentValues sets it.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "id")
    private String id = "";

    @ColumnInfo(name = "publication_id")
    private String publicationId;

    @ColumnInfo(name = "product_id")
    private String productId;

    /** Whether the subscription also gives the publication's past issues. */
    @ColumnInfo(name = "covers_back_issues")
    private boolean coversBackIssues;

    /**
     * This list is not persisted, so a subscription built by fromContentValues starts with an
     * empty list until a caller fills it through getProperties.
     */
    @Ignore
    private final List<Property> properties = new ArrayList<>();

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean coversBackIssues() {
        return coversBackIssues;
    }

    public void setCoversBackIssues(boolean coversBackIssues) {
        this.coversBackIssues = coversBackIssues;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** Fills the values (cleared first) with this row. */
    public void toContentValues(ContentValues values) {
        // Cleared so a reused ContentValues carries nothing from an earlier row.
        values.clear();
        values.put("id", id);
        values.put("publication_id", publicationId);
        values.put("product_id", productId);
        // Stored through the Boolean overload of ContentValues.put, and SQLite keeps the value as
        // the integer 1 or 0.
        values.put("covers_back_issues", coversBackIssues);
    }

    public static PublicationSubscription fromContentValues(ContentValues values) {
        final PublicationSubscription subscription = new PublicationSubscription();
        subscription.id = values.getAsString("id");
        subscription.publicationId = values.getAsString("publication_id");
        subscription.productId = values.getAsString("product_id");
        // Any non-zero integer counts as true, so 1 gives true and 0 gives false. A missing column
        // makes getAsInteger return null, and unboxing it for the comparison throws.
        subscription.coversBackIssues = values.getAsInteger("covers_back_issues") != 0;
        return subscription;
    }

    /** The item as the storefront page reads it. */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        JsonUtils.putString(json, "id", getId());
        JsonUtils.putString(json, "publicationId", getPublicationId());
        JsonUtils.putString(json, "productId", getProductId());
        JsonUtils.putValue(json, "coversBackIssues", coversBackIssues());
        // The properties are nested as a JSON value built by JsonUtils.toJson, so the page gets
        // them together with the subscription's own fields.
        JsonUtils.putValue(json, "properties", JsonUtils.toJson(getProperties()));
        return json;
    }
}
