/*
 * Holds the columns shared by the downloadable-file tables, mapped by Room through the column
 * names. A file belongs to the issue, the preview issue or the promo content whose id it stores.
 * toContentValues and readFrom copy a row to and from ContentValues under the same column names,
 * so that subclasses such as Asset can be built from values.
 */
package com.raltalor.purple.android.kiosk.purple.model;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;

/**
 * A downloadable file of a kiosk item (a content bundle or an asset), stored with the id of the
 * issue, preview issue or promo content it belongs to.
 */
public abstract class IssueResource {

    /**
     * Starts as an empty string so that a new row never has a null id. Subclasses such as Asset
     * use id as the primary key.
     */
    @NonNull
    @ColumnInfo(name = "id")
    private String id = "";

    @ColumnInfo(name = "url")
    private String url;

    @ColumnInfo(name = "file_size")
    private long fileSize;

    @ColumnInfo(name = "issue_id")
    private String issueId;

    @ColumnInfo(name = "preview_issue_id")
    private String previewIssueId;

    @ColumnInfo(name = "promo_content_id")
    private String promoContentId;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getPreviewIssueId() {
        return previewIssueId;
    }

    public void setPreviewIssueId(String previewIssueId) {
        this.previewIssueId = previewIssueId;
    }

    public String getPromoContentId() {
        return promoContentId;
    }

    public void setPromoContentId(String promoContentId) {
        this.promoContentId = promoContentId;
    }

    /** Fills the values (cleared first) with this row. */
    public void toContentValues(ContentValues values) {
        // Clearing first means a reused ContentValues carries no keys left over from an earlier
        // row.
        values.clear();
        values.put("id", id);
        values.put("url", url);
        values.put("file_size", fileSize);
        values.put("issue_id", issueId);
        values.put("preview_issue_id", previewIssueId);
        values.put("promo_content_id", promoContentId);
    }

    /**
     * Returns this, cast to the caller's type, so a subclass factory can write new
     * Asset().readFrom(values). The cast is unchecked, so T must match the object's real class;
     * otherwise the caller's assignment throws ClassCastException.
     */
    protected <T extends IssueResource> T readFrom(ContentValues values) {
        id = values.getAsString("id");
        url = values.getAsString("url");
        final Long size = values.getAsLong("file_size");
        // A missing or unconvertible file_size, for which getAsLong returns null, is stored as 0.
        fileSize = size == null ? 0 : size;
        issueId = values.getAsString("issue_id");
        previewIssueId = values.getAsString("preview_issue_id");
        promoContentId = values.getAsString("promo_content_id");
        @SuppressWarnings("unchecked") final T self = (T) this;
        return self;
    }
}
