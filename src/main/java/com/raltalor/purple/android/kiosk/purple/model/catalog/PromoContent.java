/*
 * Adds to the shared issue base only the hand-written mapping between a promo_contents row and
 * ContentValues. The columns id, name, version and content_length go out through the inherited
 * getters and come back through the inherited setters, so both methods must change together when a
 * column is added.
 */
package com.raltalor.purple.android.kiosk.purple.model.catalog;

import android.content.ContentValues;

import androidx.room.Entity;

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;

/**
 * The kiosk's promo content, shown in the kiosk's header (table promo_contents).
 */
@Entity(tableName = "promo_contents", primaryKeys = "id")
public class PromoContent extends KioskIssue {

    /** Fills the values (cleared first) with this row. */
    public void toContentValues(ContentValues values) {
        // Cleared so keys from a reused instance do not leak into this row.
        values.clear();
        values.put("id", getId());
        values.put("name", getName());
        values.put("version", getVersion());
        values.put("content_length", getContentSize());
    }

    public static PromoContent fromContentValues(ContentValues values) {
        final PromoContent promoContent = new PromoContent();
        promoContent.setId(values.getAsString("id"));
        promoContent.setName(values.getAsString("name"));
        promoContent.setVersion(values.getAsInteger("version"));
        promoContent.setContentSize(values.getAsLong("content_length"));
        return promoContent;
    }
}
