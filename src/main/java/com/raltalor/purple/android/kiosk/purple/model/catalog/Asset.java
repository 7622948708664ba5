package com.raltalor.purple.android.kiosk.purple.model.catalog;

import android.content.ContentValues;

import androidx.room.Entity;

import com.raltalor.purple.android.kiosk.purple.model.IssueResource;

/**
 * An asset (attachment) of an issue, preview issue or promo content (table assets).
 */
@Entity(tableName = "assets", primaryKeys = "id")
public class Asset extends IssueResource {

    /**
     * Creates an empty asset and lets IssueResource's readFrom fill it from the values, keeping
     * the Asset type.
     */
    public static Asset fromContentValues(ContentValues values) {
        return new Asset().readFrom(values);
    }
}
