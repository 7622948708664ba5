package com.raltalor.purple.android.kiosk.purple.model.catalog;

import android.content.ContentValues;

import androidx.room.Entity;

import com.raltalor.purple.android.kiosk.purple.model.IssueResource;

/**
 * A content bundle of an issue, preview issue or promo content (table content_bundles).
 */
@Entity(tableName = "content_bundles", primaryKeys = "id")
public class ContentBundle extends IssueResource {

    /**
     * Creates an empty bundle and lets IssueResource's readFrom fill it, keeping the ContentBundle
     * type.
     */
    public static ContentBundle fromContentValues(ContentValues values) {
        return new ContentBundle().readFrom(values);
    }
}
