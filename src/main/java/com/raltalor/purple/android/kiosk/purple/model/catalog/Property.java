/*
 * Holds one name/value pair and the ids of the owner it hangs from, stored with a
 * database-generated _id. toContentValues and fromContentValues convert it to and from
 * ContentValues using the column names Room declares. Lookups such as Publication.hasTrial scan a
 * list of these by name and value.
 */
package com.raltalor.purple.android.kiosk.purple.model.catalog;

import android.content.ContentValues;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A named value of a publication, subscription, category or issue (table properties).
 */
@Entity(tableName = "properties")
public class Property {

    /**
     * Room generates this key on insert when it is 0.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private long localId;

    @ColumnInfo(name = "name")
    private String name;

    @ColumnInfo(name = "value")
    private String value;

    /**
     * Owner columns: neither mapping method checks how many of the four are set, so each of them
     * may be null.
     */
    @ColumnInfo(name = "publication_id")
    private String publicationId;

    @ColumnInfo(name = "subscription_id")
    private String subscriptionId;

    @ColumnInfo(name = "category_id")
    private String categoryId;

    @ColumnInfo(name = "issue_id")
    private String issueId;

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    /** Fills the values (cleared first) with this row; the row id is left to the database. */
    public void toContentValues(ContentValues values) {
        // Cleared so a reused ContentValues carries no keys from an earlier row, such as an _id
        // that would clash on insert.
        values.clear();
        values.put("name", name);
        values.put("value", value);
        values.put("publication_id", publicationId);
        values.put("subscription_id", subscriptionId);
        values.put("category_id", categoryId);
        values.put("issue_id", issueId);
    }

    public static Property fromContentValues(ContentValues values) {
        final Property property = new Property();
        // The values must hold _id, since getAsLong returns null for a missing key and unboxing it
        // into the long field throws.
        property.localId = values.getAsLong("_id");
        property.name = values.getAsString("name");
        property.value = values.getAsString("value");
        property.publicationId = values.getAsString("publication_id");
        property.subscriptionId = values.getAsString("subscription_id");
        property.categoryId = values.getAsString("category_id");
        property.issueId = values.getAsString("issue_id");
        return property;
    }
}
