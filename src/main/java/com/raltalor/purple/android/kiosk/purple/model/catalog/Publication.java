/*
 * Holds a publications row (id, name, sort_index, current_issue_id) together with in-memory lists
 * of issues, subscriptions, properties and thumbnails and TOC settings, none of which Room stores.
 * Other code fills those lists through the mutable lists the getters return. Only the four columns
 * pass through toContentValues and fromContentValues, so a publication read back from
 * ContentValues starts with empty lists and null tocSettings. toJson gives the storefront page the
 * four columns plus the properties and leaves out issues, subscriptions and thumbnails.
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

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication of the kiosk with its issues, subscriptions, properties, thumbnails and TOC
 * settings (table publications).
 */
@Entity(tableName = "publications")
public class Publication {

    /**
     * Defaults to "" so the non-null primary key holds before setId is called; fromContentValues
     * replaces it with the stored id.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "id")
    private String id = "";

    @ColumnInfo(name = "name")
    private String name;

    /** The publication's place in the kiosk. */
    @ColumnInfo(name = "sort_index")
    private int position;

    @ColumnInfo(name = "current_issue_id")
    private String currentIssueId;

    /**
     * These lists are final and the getters hand them out directly, so callers add to them in
     * place. Issue.requiresSubscription reads the subscriptions list through an issue's linked
     * publication.
     */
    @Ignore
    private final List<Issue> issues = new ArrayList<>();

    @Ignore
    private final List<PublicationSubscription> subscriptions = new ArrayList<>();

    @Ignore
    private final List<Property> properties = new ArrayList<>();

    @Ignore
    private final List<IssueAsset> thumbnails = new ArrayList<>();

    @Ignore
    private TocSettings tocSettings;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getCurrentIssueId() {
        return currentIssueId;
    }

    public void setCurrentIssueId(String currentIssueId) {
        this.currentIssueId = currentIssueId;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public List<PublicationSubscription> getSubscriptions() {
        return subscriptions;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<IssueAsset> getThumbnails() {
        return thumbnails;
    }

    public TocSettings getTocSettings() {
        return tocSettings;
    }

    public void setTocSettings(TocSettings tocSettings) {
        this.tocSettings = tocSettings;
    }

    /** Whether the publication can be read on trial (property "trial" = "true"). */
    public boolean hasTrial() {
        // The loop returns on the first property named trial whose value is exactly the string
        // true. A value of TRUE or " true" gives false, and an empty list gives false.
        for (Property property : properties) {
            if ("trial".equals(property.getName()) && "true".equals(property.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Fills the values (cleared first) with this row. */
    public void toContentValues(ContentValues values) {
        values.clear();
        values.put("id", id);
        values.put("name", name);
        values.put("sort_index", position);
        values.put("current_issue_id", currentIssueId);
    }

    public static Publication fromContentValues(ContentValues values) {
        final Publication publication = new Publication();
        publication.id = values.getAsString("id");
        publication.name = values.getAsString("name");
        // sort_index must be present: getAsInteger returns null for a missing key, and unboxing
        // that into the int field throws.
        publication.position = values.getAsInteger("sort_index");
        publication.currentIssueId = values.getAsString("current_issue_id");
        return publication;
    }

    @Override
    public String toString() {
        return "Publication{id=" + id + "}";
    }

    /** The item as the storefront page reads it. */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        JsonUtils.putString(json, "id", getId());
        JsonUtils.putString(json, "name", getName());
        JsonUtils.putValue(json, "position", getPosition());
        JsonUtils.putString(json, "currentIssueId", getCurrentIssueId());
        JsonUtils.putValue(json, "properties", JsonUtils.toJson(getProperties()));
        return json;
    }
}
