/*
 * Maps a thumbnail row both through Room annotations and by hand through ContentValues.
 * toContentValues writes url and the two owner ids but leaves out _id, so an insert made from
 * those values lets SQLite assign the key. fromContentValues reads every column back, _id
 * included.
 */
package com.raltalor.purple.android.kiosk.purple.model.catalog;

import android.content.ContentValues;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A thumbnail (cover image) of an issue or a publication (table thumbnails).
 */
@Entity(tableName = "thumbnails")
public class IssueAsset {

    /**
     * Room generates this key on insert when it is 0.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private long localId;

    @ColumnInfo(name = "url")
    private String url;

    @ColumnInfo(name = "issue_id")
    private String issueId;

    @ColumnInfo(name = "publication_id")
    private String publicationId;

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    /** Fills the values (cleared first) with this row; the row id is left to the database. */
    public void toContentValues(ContentValues values) {
        // Clearing first keeps keys from an earlier row out when one ContentValues instance is
        // reused for several rows.
        values.clear();
        values.put("url", url);
        values.put("issue_id", issueId);
        values.put("publication_id", publicationId);
    }

    public static IssueAsset fromContentValues(ContentValues values) {
        final IssueAsset thumbnail = new IssueAsset();
        // The values must hold _id: getAsLong returns null when the key is missing, and unboxing
        // that into the long field throws.
        thumbnail.localId = values.getAsLong("_id");
        thumbnail.url = values.getAsString("url");
        thumbnail.issueId = values.getAsString("issue_id");
        thumbnail.publicationId = values.getAsString("publication_id");
        return thumbnail;
    }
}
