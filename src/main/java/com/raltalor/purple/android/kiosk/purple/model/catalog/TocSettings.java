package com.raltalor.purple.android.kiosk.purple.model.catalog;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The table-of-contents settings of a publication (table toc_settings); a publication without
 * settings of its own gets the default ones.
 */
@Entity(tableName = "toc_settings")
public class TocSettings {

    /**
     * The publication id is the key, so there is at most one settings row per publication.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "publication_id")
    private String publicationId;

    public TocSettings(@NonNull String publicationId) {
        this.publicationId = publicationId;
    }

    @NonNull
    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(@NonNull String publicationId) {
        this.publicationId = publicationId;
    }

    /** Fills the values (cleared first) with this row. */
    public void toContentValues(ContentValues values) {
        values.clear();
        values.put("publication_id", publicationId);
    }

    public static TocSettings fromContentValues(ContentValues values) {
        // publication_id must be present. getAsString gives null for a missing key, which breaks
        // the non-null contract.
        return new TocSettings(values.getAsString("publication_id"));
    }
}
