package com.raltalor.purple.android.content.manager.database;

import androidx.annotation.NonNull;

import com.raltalor.purple.android.content.PackageInstallState;

import java.util.Objects;

/**
 * One version of a content package (an issue's downloadable content) as the content database holds
 * it: its content id, version, total size, the storage it lives in and how far it is installed.
 * Two instances are equal when id and version are.
 */
public class ContentPackage {

    private final String id;
    private final int version;
    private final long contentSize;
    private final String storageId;
    private final PackageInstallState installState;

    public ContentPackage(String id, int version, long contentSize, String storageId, PackageInstallState installState) {
        this.id = id;
        this.version = version;
        this.contentSize = contentSize;
        this.storageId = storageId;
        this.installState = installState;
    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public long getContentSize() {
        return contentSize;
    }

    public String getStorageId() {
        return storageId;
    }

    public PackageInstallState getInstallState() {
        return installState;
    }

    /** A name for logs: id and version. */
    public String getName() {
        // For id "abc" and version 3, the name is "abc@3".
        return id + "@" + version;
    }

    /**
     * Only id and version count, so packages that differ only in install state or size are equal
     * and share one DownloadManager task. hashCode must use the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentPackage)) return false;
        ContentPackage that = (ContentPackage) o;
        return version == that.version && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }

    @NonNull
    @Override
    public String toString() {
        return "ContentPackage(" + getName() + ", " + installState + ")";
    }
}
