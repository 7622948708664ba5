package com.raltalor.purple.android.kiosk.purple.model.issue;

import android.content.ContentValues;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;

/**
 * The free preview of an issue (table preview_issues), with content of its own.
 */
@Entity(tableName = "preview_issues", primaryKeys = "id")
public class PaidIssue extends KioskIssue {

    /** The id of the issue this is the preview of. */
    @ColumnInfo(name = "issue_id")
    private String parentIssueId;

    /**
     * Not stored. It stays null until setIssue is called.
     */
    @Ignore
    private Issue issue;

    public String getParentIssueId() {
        return parentIssueId;
    }

    public void setParentIssueId(String parentIssueId) {
        this.parentIssueId = parentIssueId;
    }

    public Issue getIssue() {
        return issue;
    }

    /** Links the preview to its issue. */
    public void setIssue(Issue issue) {
        // The issue must not be null. parentIssueId is copied from it so toContentValues writes
        // the link.
        this.issue = issue;
        this.parentIssueId = issue.getId();
    }

    /** Fills the values (cleared first) with this row. */
    public void toContentValues(ContentValues values) {
        // Cleared first so a reused ContentValues keeps no key from an earlier row.
        values.clear();
        values.put("id", getId());
        values.put("name", getName());
        values.put("version", getVersion());
        values.put("content_length", getContentSize());
        values.put("issue_id", parentIssueId);
    }

    public static PaidIssue fromContentValues(ContentValues values) {
        final PaidIssue previewIssue = new PaidIssue();
        previewIssue.setId(values.getAsString("id"));
        previewIssue.setName(values.getAsString("name"));
        previewIssue.setVersion(values.getAsInteger("version"));
        previewIssue.setContentSize(values.getAsLong("content_length"));
        previewIssue.parentIssueId = values.getAsString("issue_id");
        return previewIssue;
    }

    /** A paid issue is the preview of its parent issue. */
    @Override
    public boolean getPreview() {
        return true;
    }
}
