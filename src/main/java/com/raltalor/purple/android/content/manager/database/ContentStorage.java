package com.raltalor.purple.android.content.manager.database;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * A place on the device where content packages are stored (app-internal or external files), with
 * the room left in it.
 */
public class ContentStorage {

    private final String id;
    private final File folder;

    public ContentStorage(String id, File folder) {
        this.id = id;
        this.folder = folder;
    }

    public String getId() {
        return id;
    }

    public File getFolder() {
        return folder;
    }

    /** Whether the storage can be written now; creates its folder if needed. */
    public boolean isAvailable() {
        // Creates the folder if it is missing, and returns false when it cannot.
        return folder.isDirectory() || folder.mkdirs();
    }

    /** Bytes usable for new files in this storage. */
    public long getFreeSpace() {
        // An unavailable storage reports 0 bytes, so it never has room for a package.
        return isAvailable() ? folder.getUsableSpace() : 0L;
    }

    @NonNull
    @Override
    public String toString() {
        return "ContentStorage(" + id + ", " + folder + ")";
    }
}
