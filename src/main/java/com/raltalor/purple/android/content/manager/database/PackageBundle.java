package com.raltalor.purple.android.content.manager.database;

/**
 * One downloadable file of a content package, of the given content id and version.
 */
public class PackageBundle {

    private final String id;

    private final String fileName;

    private final long size;

    private final String contentId;

    private final int version;

    public PackageBundle(String id, String fileName, long size, String contentId, int version) {
        this.id = id;
        this.fileName = fileName;
        this.size = size;
        this.contentId = contentId;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getContentId() {
        return contentId;
    }

    public int getVersion() {
        return version;
    }
}
