/*
 * Keeps content packages, their bundles, the files that indexing lists and one download row per
 * package version in four SQLite tables, and reports package changes through onPackageChanged.
 * Tables are joined only by matching columns: bundles and downloads to packages by content id and
 * version, files to bundles by bundle id. There are no foreign keys, so deletions remove child
 * rows explicitly. Writes to the packages and downloads tables call onPackageChanged once they
 * finish, on the writing thread, while file writes report nothing. Enums are stored by name and
 * read back with valueOf, which throws on a name that matches no constant.
 */
package com.raltalor.purple.android.content.manager

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.content.manager.database.ContentFile
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.PackageEntry

/**
 * The content database (SQLite): packages with their install state, their bundles, the files
 * listed by indexing with their download state, and the running or failed download of each
 * package. [onPackageChanged] hears of each change to a package's install or download state.
 */
class DatabaseAccess(
    context: Context,
    private val onPackageChanged: (contentId: String, version: Int) -> Unit
) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    /** The download row of a package: state, progress, failure cause and whether it was paused. */
    data class Download(
        val state: DownloadState,
        val progress: Int,
        val failureCause: DownloadFailureCause?,
        val isPaused: Boolean
    )

    /**
     * Schema version 1; onCreate runs only when the database file is first created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE packages (id TEXT NOT NULL, version INTEGER NOT NULL, content_size INTEGER NOT NULL, " +
                "storage_id TEXT NOT NULL, install_state TEXT NOT NULL, PRIMARY KEY (id, version))"
        )
        /**
         * Bundles are keyed by id alone, so a bundle id belongs to one package version at a time:
         * inserting it for another version replaces the row and moves the bundle there.
         */
        db.execSQL(
            "CREATE TABLE bundles (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, size INTEGER NOT NULL, " +
                "content_id TEXT NOT NULL, version INTEGER NOT NULL)"
        )
        /**
         * One row per file, keyed by bundle and path; state holds a FileState name and file_type a
         * ContentFiles constant.
         */
        db.execSQL(
            "CREATE TABLE files (bundle_id TEXT NOT NULL, path TEXT NOT NULL, size INTEGER NOT NULL, " +
                "state TEXT NOT NULL, file_type INTEGER NOT NULL, PRIMARY KEY (bundle_id, path))"
        )
        /**
         * At most one download per package version; paused is stored as 0 or 1, and failure_cause
         * is null unless a failure was recorded.
         */
        db.execSQL(
            "CREATE TABLE downloads (content_id TEXT NOT NULL, version INTEGER NOT NULL, state TEXT NOT NULL, " +
                "progress INTEGER NOT NULL DEFAULT 0, failure_cause TEXT, paused INTEGER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY (content_id, version))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // packages

    fun insertPackage(contentPackage: ContentPackage, bundles: List<PackageBundle>) {
        // The package and its bundles are written in one transaction, all or none. Replacing an
        // existing package row keeps its files and download row, which live in separate tables.
        writableDatabase.transaction {
            insertWithOnConflict("packages", null, ContentValues().apply {
                put("id", contentPackage.id)
                put("version", contentPackage.version)
                put("content_size", contentPackage.contentSize)
                put("storage_id", contentPackage.storageId)
                put("install_state", contentPackage.installState.name)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            bundles.forEach { bundle ->
                insertWithOnConflict("bundles", null, ContentValues().apply {
                    put("id", bundle.id)
                    put("name", bundle.name)
                    put("size", bundle.size)
                    put("content_id", contentPackage.id)
                    put("version", contentPackage.version)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
        // Called after the transaction ends, so the callback reads the committed rows.
        onPackageChanged(contentPackage.id, contentPackage.version)
    }

    fun getPackage(contentId: String, version: Int): ContentPackage? =
        queryPackages("id = ? AND version = ?", contentId, version.toString()).firstOrNull()

    /** Every version of [contentId], newest first. */
    fun getPackages(contentId: String): List<ContentPackage> = queryPackages("id = ?", contentId)

    fun getPackagesInStorage(storageId: String): List<ContentPackage> = queryPackages("storage_id = ?", storageId)

    fun getAllPackages(): List<ContentPackage> = queryPackages(null)

    /**
     * Sorted by id, then newest version first, so for getPackages version 3 comes before 2. A null
     * selection reads every row.
     */
    private fun queryPackages(selection: String?, vararg args: String): List<ContentPackage> =
        readableDatabase.query("packages", null, selection, args, null, null, "id, version DESC").use { cursor ->
            cursor.map {
                ContentPackage(
                    getString(getColumnIndexOrThrow("id")),
                    getInt(getColumnIndexOrThrow("version")),
                    getLong(getColumnIndexOrThrow("content_size")),
                    getString(getColumnIndexOrThrow("storage_id")),
                    PackageInstallState.valueOf(getString(getColumnIndexOrThrow("install_state")))
                )
            }
        }

    /**
     * With no matching row nothing is updated, but the change is still reported, and the callback
     * then sees no package.
     */
    fun setInstallState(contentPackage: ContentPackage, installState: PackageInstallState) {
        writableDatabase.update(
            "packages", ContentValues().apply { put("install_state", installState.name) },
            "id = ? AND version = ?", arrayOf(contentPackage.id, contentPackage.version.toString())
        )
        onPackageChanged(contentPackage.id, contentPackage.version)
    }

    /** Deletes the package with its bundles, files and download. */
    fun deletePackage(contentPackage: ContentPackage) {
        val args = arrayOf(contentPackage.id, contentPackage.version.toString())
        writableDatabase.transaction {
            // Files go first because they are found through the bundles subquery; deleting the
            // bundles first would leave the files with nothing to match.
            delete("files", "bundle_id IN (SELECT id FROM bundles WHERE content_id = ? AND version = ?)", args)
            delete("bundles", "content_id = ? AND version = ?", args)
            delete("downloads", "content_id = ? AND version = ?", args)
            delete("packages", "id = ? AND version = ?", args)
        }
        onPackageChanged(contentPackage.id, contentPackage.version)
    }

    // bundles

    fun getPackageBundle(bundleId: String): PackageBundle? = queryBundles("id = ?", bundleId).firstOrNull()

    fun getPackageBundles(contentPackage: ContentPackage): List<PackageBundle> =
        queryBundles("content_id = ? AND version = ?", contentPackage.id, contentPackage.version.toString())

    private fun queryBundles(selection: String, vararg args: String): List<PackageBundle> =
        readableDatabase.query("bundles", null, selection, args, null, null, null).use { cursor ->
            cursor.map {
                PackageBundle(
                    getString(getColumnIndexOrThrow("id")),
                    getString(getColumnIndexOrThrow("name")),
                    getLong(getColumnIndexOrThrow("size")),
                    getString(getColumnIndexOrThrow("content_id")),
                    getInt(getColumnIndexOrThrow("version"))
                )
            }
        }

    // files

    /** Replaces the files listed for the bundles of [contentPackage] by [files]. */
    fun setFiles(contentPackage: ContentPackage, files: List<ContentFile>) {
        // The delete and the inserts share one transaction, so a failure keeps the old list. Only
        // files of the package's current bundles are deleted. Nothing is reported, so callers set
        // the install state afterwards.
        writableDatabase.transaction {
            delete(
                "files", "bundle_id IN (SELECT id FROM bundles WHERE content_id = ? AND version = ?)",
                arrayOf(contentPackage.id, contentPackage.version.toString())
            )
            files.forEach { file ->
                insertWithOnConflict("files", null, ContentValues().apply {
                    put("bundle_id", file.bundleId)
                    put("path", file.path)
                    put("size", file.size)
                    put("state", file.state.name)
                    put("file_type", file.fileType)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    fun getFiles(contentPackage: ContentPackage): List<ContentFile> = getFiles(contentPackage.id, contentPackage.version)

    fun getFiles(contentId: String, version: Int): List<ContentFile> = queryFiles(null, contentId, version.toString())

    fun findFiles(contentId: String, version: Int, path: String): List<ContentFile> =
        queryFiles("f.path = ?", contentId, version.toString(), path)

    fun getMetadataFiles(contentId: String, version: Int): List<ContentFile> =
        queryFiles("f.file_type = ?", contentId, version.toString(), ContentFiles.METADATA.toString())

    /**
     * Content id and version are always the first two args, with any condition's value after them:
     * getMetadataFiles(x, 2) queries with [x, 2, 0]. The inner JOIN drops files whose bundle row
     * is missing.
     */
    private fun queryFiles(condition: String?, vararg args: String): List<ContentFile> {
        val sql = "SELECT f.bundle_id, f.path, f.size, f.state, f.file_type FROM files f " +
            "JOIN bundles b ON f.bundle_id = b.id WHERE b.content_id = ? AND b.version = ?" +
            (condition?.let { " AND $it" } ?: "")
        return readableDatabase.rawQuery(sql, args).use { cursor ->
            cursor.map { ContentFile(getString(0), getString(1), getLong(2), FileState.valueOf(getString(3)), getInt(4)) }
        }
    }

    /**
     * first is the bundle id, second the path.
     */
    fun updateFileState(fileKey: Pair<String, String>, state: FileState) {
        updateBundleFileState(fileKey.first, fileKey.second, state)
    }

    /**
     * When no row matches, nothing changes; file state changes are not reported.
     */
    fun updateBundleFileState(bundleId: String, path: String, state: FileState) {
        writableDatabase.update(
            "files", ContentValues().apply { put("state", state.name) },
            "bundle_id = ? AND path = ?", arrayOf(bundleId, path)
        )
    }

    /** Marks every file of the package MISSING. */
    fun resetFiles(contentPackage: ContentPackage) {
        // Sizes and types stay as they are; only the state changes, and nothing is reported.
        writableDatabase.update(
            "files", ContentValues().apply { put("state", FileState.MISSING.name) },
            "bundle_id IN (SELECT id FROM bundles WHERE content_id = ? AND version = ?)",
            arrayOf(contentPackage.id, contentPackage.version.toString())
        )
    }

    // downloads

    fun getDownload(contentPackage: ContentPackage): Download? =
        readableDatabase.query(
            "downloads", null, "content_id = ? AND version = ?",
            arrayOf(contentPackage.id, contentPackage.version.toString()), null, null, null
        ).use { cursor ->
            cursor.map {
                // The primary key allows at most one row. paused is true for any nonzero value,
                // and a null cause stays null.
                Download(
                    DownloadState.valueOf(getString(getColumnIndexOrThrow("state"))),
                    getInt(getColumnIndexOrThrow("progress")),
                    getString(getColumnIndexOrThrow("failure_cause"))?.let { DownloadFailureCause.valueOf(it) },
                    getInt(getColumnIndexOrThrow("paused")) != 0
                )
            }.firstOrNull()
        }

    /** The content ids of the packages with a download queued, running, stopped or failed. */
    fun getDownloadEntries(): List<PackageEntry> =
        readableDatabase.query(true, "downloads", arrayOf("content_id"), null, null, null, null, null, null).use { cursor ->
            cursor.map { PackageEntry(getString(0)) }
        }

    /** Sets the download state; any state but FAILED clears the failure cause. */
    fun setDownloadState(contentPackage: ContentPackage, state: DownloadState) {
        // For example, after a failure, setting QUEUED gives state QUEUED with no cause, while
        // setting FAILED keeps the stored cause.
        updateDownload(contentPackage, ContentValues().apply {
            put("state", state.name)
            if (state != DownloadState.FAILED) putNull("failure_cause")
        })
    }

    fun setDownloadProgress(contentPackage: ContentPackage, progress: Int) {
        updateDownload(contentPackage, ContentValues().apply { put("progress", progress) })
    }

    /** Records a failed download (state FAILED) and its cause. */
    fun setDownloadFailure(contentPackage: ContentPackage, cause: DownloadFailureCause) {
        updateDownload(contentPackage, ContentValues().apply {
            put("state", DownloadState.FAILED.name)
            put("failure_cause", cause.name)
        })
    }

    fun setDownloadPaused(contentPackage: ContentPackage, paused: Boolean) {
        updateDownload(contentPackage, ContentValues().apply { put("paused", if (paused) 1 else 0) })
    }

    /** Removes the package's download row, once the download is over. */
    fun remove(contentPackage: ContentPackage) {
        // Without this row, getPackageState shows an INCOMPLETE package as Downloading(IDLE,
        // false, 0, null).
        writableDatabase.delete("downloads", "content_id = ? AND version = ?", arrayOf(contentPackage.id, contentPackage.version.toString()))
        onPackageChanged(contentPackage.id, contentPackage.version)
    }

    /**
     * Updates the row when there is one; otherwise inserts it with the given values, using state
     * IDLE when no state was given. For example, setDownloadPaused on a package with no row
     * creates a row with state IDLE, progress 0 by default and paused 1.
     */
    private fun updateDownload(contentPackage: ContentPackage, values: ContentValues) {
        val args = arrayOf(contentPackage.id, contentPackage.version.toString())
        writableDatabase.transaction {
            // A download row belongs to a stored package: a late update of a deleted one adds none.
            if (update("downloads", values, "content_id = ? AND version = ?", args) == 0 &&
                DatabaseUtils.queryNumEntries(this, "packages", "id = ? AND version = ?", args) > 0
            ) {
                values.put("content_id", contentPackage.id)
                values.put("version", contentPackage.version)
                if (!values.containsKey("state")) values.put("state", DownloadState.IDLE.name)
                insert("downloads", null, values)
            }
        }
        // Reported even when nothing was written, e.g. for a deleted package.
        onPackageChanged(contentPackage.id, contentPackage.version)
    }

    /**
     * A fresh cursor stands before its first row, so moveToNext reads every row; count presizes
     * the list.
     */
    private inline fun <T> Cursor.map(row: Cursor.() -> T): List<T> {
        val result = ArrayList<T>(count)
        while (moveToNext()) result += row()
        return result
    }

    companion object {
        /**
         * The file name SQLiteOpenHelper opens in the app's database folder.
         */
        const val DATABASE_NAME = "content.db"
    }
}
