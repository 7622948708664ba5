package com.raltalor.purple.android.content.manager.database;

/**
 * A downloaded package, by its content id.
 */
public final class PackageEntry {

    private final String contentId;

    /**
     * One entry is built per distinct content id, so several versions yield one entry.
     */
    public PackageEntry(String contentId) {
        this.contentId = contentId;
    }

    public String contentId() {
        return contentId;
    }
}
