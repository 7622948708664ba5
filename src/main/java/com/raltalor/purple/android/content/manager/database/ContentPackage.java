package com.raltalor.purple.android.content.manager.database;

import com.raltalor.purple.android.content.PackageInstallState;

/**
 * A content package: the downloadable content of one version of a kiosk item, in a storage.
 */
public class ContentPackage {

    private final String id;

    private final int version;

    private final long size;

    private final String storageId;

    private final PackageInstallState installState;

    public ContentPackage(String id, int version, long size, String storageId, PackageInstallState installState) {
        this.id = id;
        this.version = version;
        this.size = size;
        this.storageId = storageId;
        this.installState = installState;
    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public String getStorageId() {
        return storageId;
    }

    public PackageInstallState getInstallState() {
        return installState;
    }
}
