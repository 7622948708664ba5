/*
 * Stores Bookmark rows in the SQLite table bookmarks through Room and reads them back in three
 * styles: blocking calls, RxJava streams and Kotlin suspend calls. The constructor builds the
 * write adapters once. They bind a bookmark's twenty fields to statement slots in the same column
 * order that each bookmark SELECT lists, and the shared MapConverter turns custom data into text
 * on write and back into a value on read. Each read acquires a pooled RoomSQLiteQuery, binds its
 * arguments and hands a Callable to Room, which walks the cursor into Bookmark objects. Flowable
 * reads re-run after each change to the bookmarks table, while suspend reads run once per call.
 */
package com.raltalor.purple.android.app.purple.bookmarks;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Keeps no row data of its own: each method reads or writes through the RoomDatabase given to the
 * constructor, so results reflect the table at the moment the callable or statement runs.
 */
public final class BookmarkDaoImpl implements BookmarkDao {
    /**
     * Used by the insert binding and by every row mapper, so text written to customData is turned
     * back into a value by this same instance when rows are read.
     */
    private final MapConverter converter = new MapConverter();
    /**
     * Source of the transactions, queries and table-change notifications used below; the Flowable
     * methods register with it for changes to bookmarks.
     */
    private final RoomDatabase database;
    /**
     * Binds only the id, so deleting a bookmark depends on nothing but that one field.
     */
    private final EntityDeletionOrUpdateAdapter<Bookmark> deleteAdapter;
    /**
     * Binds all twenty columns of a bookmark for the INSERT statement it owns.
     */
    private final EntityInsertionAdapter<Bookmark> insertAdapter;

    /**
     * Builds the adapters once; they prepare their SQL when first acquired, so constructing the
     * DAO runs no statement against the database.
     */
    public BookmarkDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        // Turns a Bookmark into one INSERT by filling placeholders 1 to 20 in createQuery's column
        // order.
        this.insertAdapter = new EntityInsertionAdapter<Bookmark>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, Bookmark bookmark) {
                // Placeholder positions start at 1 and follow the column list in createQuery. A
                // null field binds SQL NULL because bindString rejects null.
                if (bookmark.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, bookmark.getId());
                }
                if (bookmark.getIssueId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, bookmark.getIssueId());
                }
                if (bookmark.getContentName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, bookmark.getContentName());
                }
                if (bookmark.getIssueType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, bookmark.getIssueType());
                }
                if (bookmark.getSection() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, bookmark.getSection());
                }
                if (bookmark.getTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, bookmark.getTitle());
                }
                if (bookmark.getPage() == null) {
                    statement.bindNull(7);
                } else {
                    // The Integer page is unboxed and widened to the long that bindLong takes,
                    // e.g. page 12 binds as 12L and is read back later through getInt.
                    statement.bindLong(7, bookmark.getPage().intValue());
                }
                if (bookmark.getPageLabel() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, bookmark.getPageLabel());
                }
                if (bookmark.getNote() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, bookmark.getNote());
                }
                if (bookmark.getThumbnailPath() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, bookmark.getThumbnailPath());
                }
                if (bookmark.getPresenter() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, bookmark.getPresenter());
                }
                if (bookmark.getState() == null) {
                    statement.bindNull(12);
                } else {
                    // State bytes are stored unchanged in the column as a BLOB, and getBlob
                    // returns them as they were written.
                    statement.bindBlob(12, bookmark.getState());
                }
                if (bookmark.getCreated() == null) {
                    statement.bindNull(13);
                } else {
                    // Created is a non-null Long on this branch, so auto-unboxing to bindLong
                    // cannot throw here.
                    statement.bindLong(13, bookmark.getCreated());
                }
                // SQLite has no boolean type, so legacy is written as 1 or 0; the readers below
                // treat any non-zero value as true.
                statement.bindLong(14, bookmark.isLegacy() ? 1L : 0L);
                if (bookmark.getPageId() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, bookmark.getPageId());
                }
                if (bookmark.getPageAlias() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, bookmark.getPageAlias());
                }
                // Same 1 or 0 encoding as legacy; this flag is primitive, so it is never NULL in
                // the table.
                statement.bindLong(17, bookmark.isSharingEnabled() ? 1L : 0L);
                if (bookmark.getSharingText() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, bookmark.getSharingText());
                }
                if (bookmark.getSharingUrl() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, bookmark.getSharingUrl());
                }
                // The converter reduces custom data to a string. A null result is stored as NULL
                // and is passed back to deserialize as null when the row is read.
                String customDataJson = BookmarkDaoImpl.this.converter.serialize(bookmark.getCustomData());
                if (customDataJson == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, customDataJson);
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation throw and undo only this statement, so
                // insert() never marks its transaction successful. The twenty placeholders match
                // the twenty bind positions above, so a new column means changing the list, the
                // placeholder count and bind together.
                return "INSERT OR ABORT INTO `bookmarks` (`id`,`issue_id`,`content_name`,`issue_type`,`section`,`title`,`page`,`page_label`,`note`,`thumbnail_path`,`presenter`,`state`,`created`,`legacy`,`pageId`,`pageAlias`,`sharingEnabled`,`sharingText`,`sharingUrl`,`customData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Deletes one bookmark by matching its id; the row count it reports becomes delete()'s
        // return value.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Bookmark>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, Bookmark bookmark) {
                // A null id binds NULL, and `id = NULL` is never true in SQL, so the delete then
                // removes no rows and returns 0.
                if (bookmark.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, bookmark.getId());
                }
            }

            @Override
            public String createQuery() {
                // Removes each row whose id equals the bound value; the adapter's handle call
                // returns how many went.
                return "DELETE FROM `bookmarks` WHERE `id` = ?";
            }
        };
        new EntityDeletionOrUpdateAdapter<Bookmark>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, Bookmark bookmark) {
                if (bookmark.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, bookmark.getId());
                }
                if (bookmark.getIssueId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, bookmark.getIssueId());
                }
                if (bookmark.getContentName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, bookmark.getContentName());
                }
                if (bookmark.getIssueType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, bookmark.getIssueType());
                }
                if (bookmark.getSection() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, bookmark.getSection());
                }
                if (bookmark.getTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, bookmark.getTitle());
                }
                if (bookmark.getPage() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, bookmark.getPage().intValue());
                }
                if (bookmark.getPageLabel() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, bookmark.getPageLabel());
                }
                if (bookmark.getNote() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, bookmark.getNote());
                }
                if (bookmark.getThumbnailPath() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, bookmark.getThumbnailPath());
                }
                if (bookmark.getPresenter() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, bookmark.getPresenter());
                }
                if (bookmark.getState() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindBlob(12, bookmark.getState());
                }
                if (bookmark.getCreated() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, bookmark.getCreated());
                }
                statement.bindLong(14, bookmark.isLegacy() ? 1L : 0L);
                if (bookmark.getPageId() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, bookmark.getPageId());
                }
                if (bookmark.getPageAlias() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, bookmark.getPageAlias());
                }
                statement.bindLong(17, bookmark.isSharingEnabled() ? 1L : 0L);
                if (bookmark.getSharingText() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, bookmark.getSharingText());
                }
                if (bookmark.getSharingUrl() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, bookmark.getSharingUrl());
                }
                String customDataJson = BookmarkDaoImpl.this.converter.serialize(bookmark.getCustomData());
                if (customDataJson == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, customDataJson);
                }
                if (bookmark.getId() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, bookmark.getId());
                }
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `bookmarks` SET `id` = ?,`issue_id` = ?,`content_name` = ?,`issue_type` = ?,`section` = ?,`title` = ?,`page` = ?,`page_label` = ?,`note` = ?,`thumbnail_path` = ?,`presenter` = ?,`state` = ?,`created` = ?,`legacy` = ?,`pageId` = ?,`pageAlias` = ?,`sharingEnabled` = ?,`sharingText` = ?,`sharingUrl` = ?,`customData` = ? WHERE `id` = ?";
            }
        };
        new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM bookmarks WHERE id = ?";
            }
        };
    }

    /**
     * Blocking delete that reports how many rows were removed, e.g. 1 when a row has the
     * bookmark's id and 0 when none does.
     */
    @Override
    public int delete(Bookmark bookmark) {
        // Room's check that this blocking call is not made from inside a coroutine transaction,
        // which Room does not allow for blocking DAO methods.
        this.database.assertNotSuspendingTransaction();
        // Begin, mark successful, then end in finally: if handle throws, setTransactionSuccessful
        // is skipped and endTransaction rolls the delete back.
        this.database.beginTransaction();
        try {
            // Binds the bookmark's id into the DELETE, executes it and returns the affected-row
            // count from SQLite.
            int count = this.deleteAdapter.handle(bookmark);
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns a Single that queries when subscribed and emits every bookmark with the given issue
     * id, or an empty list when none match. A null issueId binds NULL and so matches nothing.
     */
    @Override
    public Single<List<Bookmark>> findByIssueId(String issueId) {
        // Columns are aliased to bare names so the name lookups in the callable find them; the
        // trailing 1 reserves one argument slot in the pooled query.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT `bookmarks`.`id` AS `id`, `bookmarks`.`issue_id` AS `issue_id`, `bookmarks`.`content_name` AS `content_name`, `bookmarks`.`issue_type` AS `issue_type`, `bookmarks`.`section` AS `section`, `bookmarks`.`title` AS `title`, `bookmarks`.`page` AS `page`, `bookmarks`.`page_label` AS `page_label`, `bookmarks`.`note` AS `note`, `bookmarks`.`thumbnail_path` AS `thumbnail_path`, `bookmarks`.`presenter` AS `presenter`, `bookmarks`.`state` AS `state`, `bookmarks`.`created` AS `created`, `bookmarks`.`legacy` AS `legacy`, `bookmarks`.`pageId` AS `pageId`, `bookmarks`.`pageAlias` AS `pageAlias`, `bookmarks`.`sharingEnabled` AS `sharingEnabled`, `bookmarks`.`sharingText` AS `sharingText`, `bookmarks`.`sharingUrl` AS `sharingUrl`, `bookmarks`.`customData` AS `customData` FROM bookmarks WHERE issue_id = ?", 1);
        if (issueId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, issueId);
        }
        // The callable runs on each subscription, and the Single can be subscribed more than once,
        // so the query is not released after a run but in finalize.
        return RxRoom.createSingle(new Callable<List<Bookmark>>() {
            @Override
            public List<Bookmark> call() throws Exception {
                boolean legacy;
                // false and null: the cursor is returned as opened, without copying rows into
                // memory first, and the query has no cancellation signal.
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.this.database, query, false, null);
                try {
                    // Each column's position is looked up once before the loop so rows are read by
                    // index; a missing column throws before any row is read.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int issueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_id");
                    int contentNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_name");
                    int issueTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_type");
                    int sectionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "section");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int pageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page");
                    int pageLabelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page_label");
                    int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
                    int thumbnailPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail_path");
                    int presenterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenter");
                    int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
                    int legacyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "legacy");
                    int pageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageId");
                    int pageAliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageAlias");
                    int sharingEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingEnabled");
                    int sharingTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingText");
                    int sharingUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingUrl");
                    int customDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customData");
                    // Sized from the row count, which is 0 when nothing matches, so the caller
                    // gets an empty list rather than null.
                    ArrayList<Bookmark> bookmarks = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idIndex);
                        String issueId = cursor.getString(issueIdIndex);
                        String contentName = cursor.getString(contentNameIndex);
                        String issueType = cursor.getString(issueTypeIndex);
                        String section = cursor.getString(sectionIndex);
                        String title = cursor.getString(titleIndex);
                        // getInt has no null result, so isNull is checked first to keep an absent
                        // page as null instead of a number.
                        Integer page = cursor.isNull(pageIndex) ? null : Integer.valueOf(cursor.getInt(pageIndex));
                        String pageLabel = cursor.getString(pageLabelIndex);
                        String note = cursor.getString(noteIndex);
                        String thumbnailPath = cursor.getString(thumbnailPathIndex);
                        String presenter = cursor.getString(presenterIndex);
                        byte[] state = cursor.getBlob(stateIndex);
                        // Created uses the same isNull guard as page, so a NULL timestamp stays
                        // null rather than becoming 0.
                        Long created = cursor.isNull(createdIndex) ? null : Long.valueOf(cursor.getLong(createdIndex));
                        // Any non-zero stored value reads as true, e.g. 1 or 2, and only 0 reads
                        // as false.
                        if (cursor.getInt(legacyIndex) != 0) {
                            legacy = true;
                        } else {
                            legacy = false;
                        }
                        // Constructor arguments follow the SELECT's column order; the last one
                        // rebuilds custom data from its stored text through the shared converter.
                        bookmarks.add(new Bookmark(id, issueId, contentName, issueType, section, title, page, pageLabel, note, thumbnailPath, presenter, state, created, legacy, cursor.getString(pageIdIndex), cursor.getString(pageAliasIndex), cursor.getInt(sharingEnabledIndex) != 0, cursor.getString(sharingTextIndex), cursor.getString(sharingUrlIndex), BookmarkDaoImpl.this.converter.deserialize(cursor.getString(customDataIndex))));
                    }
                    return bookmarks;
                } finally {
                    // Closed in finally so a failed row mapping still frees the cursor; the query
                    // itself stays acquired for later subscriptions.
                    cursor.close();
                }
            }

            // Returns the query to Room's pool only once the callable is garbage-collected, since
            // the Single may run it again until then.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    /**
     * Suspend form of findByIssueId: same SQL and row mapping, run once, with the resulting list
     * passed to the continuation.
     */
    @Override
    public Object findByIssueIdSuspend(String issueId, Continuation<? super List<Bookmark>> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT `bookmarks`.`id` AS `id`, `bookmarks`.`issue_id` AS `issue_id`, `bookmarks`.`content_name` AS `content_name`, `bookmarks`.`issue_type` AS `issue_type`, `bookmarks`.`section` AS `section`, `bookmarks`.`title` AS `title`, `bookmarks`.`page` AS `page`, `bookmarks`.`page_label` AS `page_label`, `bookmarks`.`note` AS `note`, `bookmarks`.`thumbnail_path` AS `thumbnail_path`, `bookmarks`.`presenter` AS `presenter`, `bookmarks`.`state` AS `state`, `bookmarks`.`created` AS `created`, `bookmarks`.`legacy` AS `legacy`, `bookmarks`.`pageId` AS `pageId`, `bookmarks`.`pageAlias` AS `pageAlias`, `bookmarks`.`sharingEnabled` AS `sharingEnabled`, `bookmarks`.`sharingText` AS `sharingText`, `bookmarks`.`sharingUrl` AS `sharingUrl`, `bookmarks`.`customData` AS `customData` FROM bookmarks WHERE issue_id = ?", 1);
        if (issueId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, issueId);
        }
        // false means no transaction is opened; Room calls the callable directly inside an open
        // transaction and otherwise moves it to its query dispatcher.
        return CoroutinesRoom.execute(this.database, false, new Callable<List<Bookmark>>() {
            @Override
            public List<Bookmark> call() throws Exception {
                boolean legacy;
                // The cursor is opened inside the callable, so it lives on whichever thread
                // CoroutinesRoom chose to run it.
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.this.database, query, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int issueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_id");
                    int contentNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_name");
                    int issueTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_type");
                    int sectionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "section");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int pageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page");
                    int pageLabelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page_label");
                    int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
                    int thumbnailPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail_path");
                    int presenterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenter");
                    int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
                    int legacyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "legacy");
                    int pageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageId");
                    int pageAliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageAlias");
                    int sharingEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingEnabled");
                    int sharingTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingText");
                    int sharingUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingUrl");
                    int customDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customData");
                    // Presized from the row count; no matching rows gives an empty list, never
                    // null.
                    ArrayList<Bookmark> bookmarks = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idIndex);
                        String issueId = cursor.getString(issueIdIndex);
                        String contentName = cursor.getString(contentNameIndex);
                        String issueType = cursor.getString(issueTypeIndex);
                        String section = cursor.getString(sectionIndex);
                        String title = cursor.getString(titleIndex);
                        // Checked with isNull first so a NULL page stays null instead of reading
                        // as 0.
                        Integer page = cursor.isNull(pageIndex) ? null : Integer.valueOf(cursor.getInt(pageIndex));
                        String pageLabel = cursor.getString(pageLabelIndex);
                        String note = cursor.getString(noteIndex);
                        String thumbnailPath = cursor.getString(thumbnailPathIndex);
                        String presenter = cursor.getString(presenterIndex);
                        byte[] state = cursor.getBlob(stateIndex);
                        // Created is read as a Long, keeping NULL as null rather than 0.
                        Long created = cursor.isNull(createdIndex) ? null : Long.valueOf(cursor.getLong(createdIndex));
                        // Non-zero means legacy, matching the 1 or 0 written by the insert
                        // binding.
                        if (cursor.getInt(legacyIndex) != 0) {
                            legacy = true;
                        } else {
                            legacy = false;
                        }
                        // Builds one Bookmark per row in column order, with custom data decoded
                        // last by the shared converter.
                        bookmarks.add(new Bookmark(id, issueId, contentName, issueType, section, title, page, pageLabel, note, thumbnailPath, presenter, state, created, legacy, cursor.getString(pageIdIndex), cursor.getString(pageAliasIndex), cursor.getInt(sharingEnabledIndex) != 0, cursor.getString(sharingTextIndex), cursor.getString(sharingUrlIndex), BookmarkDaoImpl.this.converter.deserialize(cursor.getString(customDataIndex))));
                    }
                    return bookmarks;
                } finally {
                    // This callable runs only once per call, so the cursor and the pooled query
                    // are both released here after the last row is read.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Reads every row of bookmarks once; the SQL has no filter and no ORDER BY, so list order is
     * whatever SQLite returns.
     */
    @Override
    public Object getAllBookmarksSuspend(Continuation<? super List<Bookmark>> continuation) {
        // No placeholders in the SQL, hence 0 argument slots and nothing to bind before running.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT `bookmarks`.`id` AS `id`, `bookmarks`.`issue_id` AS `issue_id`, `bookmarks`.`content_name` AS `content_name`, `bookmarks`.`issue_type` AS `issue_type`, `bookmarks`.`section` AS `section`, `bookmarks`.`title` AS `title`, `bookmarks`.`page` AS `page`, `bookmarks`.`page_label` AS `page_label`, `bookmarks`.`note` AS `note`, `bookmarks`.`thumbnail_path` AS `thumbnail_path`, `bookmarks`.`presenter` AS `presenter`, `bookmarks`.`state` AS `state`, `bookmarks`.`created` AS `created`, `bookmarks`.`legacy` AS `legacy`, `bookmarks`.`pageId` AS `pageId`, `bookmarks`.`pageAlias` AS `pageAlias`, `bookmarks`.`sharingEnabled` AS `sharingEnabled`, `bookmarks`.`sharingText` AS `sharingText`, `bookmarks`.`sharingUrl` AS `sharingUrl`, `bookmarks`.`customData` AS `customData` FROM bookmarks", 0);
        return CoroutinesRoom.execute(this.database, false, new Callable<List<Bookmark>>() {
            @Override
            public List<Bookmark> call() throws Exception {
                boolean legacy;
                // Runs without a transaction or cancellation, the same as the other reads here.
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.this.database, query, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int issueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_id");
                    int contentNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_name");
                    int issueTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_type");
                    int sectionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "section");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int pageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page");
                    int pageLabelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page_label");
                    int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
                    int thumbnailPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail_path");
                    int presenterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenter");
                    int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
                    int legacyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "legacy");
                    int pageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageId");
                    int pageAliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageAlias");
                    int sharingEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingEnabled");
                    int sharingTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingText");
                    int sharingUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingUrl");
                    int customDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customData");
                    // Presized from the row count; an empty table gives an empty list.
                    ArrayList<Bookmark> bookmarks = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idIndex);
                        String issueId = cursor.getString(issueIdIndex);
                        String contentName = cursor.getString(contentNameIndex);
                        String issueType = cursor.getString(issueTypeIndex);
                        String section = cursor.getString(sectionIndex);
                        String title = cursor.getString(titleIndex);
                        // isNull guards the nullable page, since getInt alone cannot report an
                        // absent value.
                        Integer page = cursor.isNull(pageIndex) ? null : Integer.valueOf(cursor.getInt(pageIndex));
                        String pageLabel = cursor.getString(pageLabelIndex);
                        String note = cursor.getString(noteIndex);
                        String thumbnailPath = cursor.getString(thumbnailPathIndex);
                        String presenter = cursor.getString(presenterIndex);
                        byte[] state = cursor.getBlob(stateIndex);
                        // Created keeps NULL as null via the same isNull guard.
                        Long created = cursor.isNull(createdIndex) ? null : Long.valueOf(cursor.getLong(createdIndex));
                        // Any non-zero legacy value becomes true.
                        if (cursor.getInt(legacyIndex) != 0) {
                            legacy = true;
                        } else {
                            legacy = false;
                        }
                        // Column values go into the Bookmark constructor in the same order the
                        // SELECT lists them.
                        bookmarks.add(new Bookmark(id, issueId, contentName, issueType, section, title, page, pageLabel, note, thumbnailPath, presenter, state, created, legacy, cursor.getString(pageIdIndex), cursor.getString(pageAliasIndex), cursor.getInt(sharingEnabledIndex) != 0, cursor.getString(sharingTextIndex), cursor.getString(sharingUrlIndex), BookmarkDaoImpl.this.converter.deserialize(cursor.getString(customDataIndex))));
                    }
                    return bookmarks;
                } finally {
                    // Cursor and query are both released after the single run, even when mapping
                    // throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Emits the bookmarks for one issue and page, then queries and emits again after each change
     * to the bookmarks table, including changes to unrelated rows.
     */
    @Override
    public Flowable<List<Bookmark>> observeByIssueAndPage(String issueId, int page) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT `bookmarks`.`id` AS `id`, `bookmarks`.`issue_id` AS `issue_id`, `bookmarks`.`content_name` AS `content_name`, `bookmarks`.`issue_type` AS `issue_type`, `bookmarks`.`section` AS `section`, `bookmarks`.`title` AS `title`, `bookmarks`.`page` AS `page`, `bookmarks`.`page_label` AS `page_label`, `bookmarks`.`note` AS `note`, `bookmarks`.`thumbnail_path` AS `thumbnail_path`, `bookmarks`.`presenter` AS `presenter`, `bookmarks`.`state` AS `state`, `bookmarks`.`created` AS `created`, `bookmarks`.`legacy` AS `legacy`, `bookmarks`.`pageId` AS `pageId`, `bookmarks`.`pageAlias` AS `pageAlias`, `bookmarks`.`sharingEnabled` AS `sharingEnabled`, `bookmarks`.`sharingText` AS `sharingText`, `bookmarks`.`sharingUrl` AS `sharingUrl`, `bookmarks`.`customData` AS `customData` FROM bookmarks WHERE issue_id = ? AND page = ?", 2);
        if (issueId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, issueId);
        }
        // The int page binds as a long and is compared with the stored page, e.g. page 3 matches
        // rows stored with 3; rows whose page is NULL never match.
        query.bindLong(2, page);
        // The table array tells Room which invalidations trigger a re-run; the same bound query
        // serves every run, so it is released in finalize rather than after a run.
        return RxRoom.createFlowable(this.database, false, new String[]{"bookmarks"}, new Callable<List<Bookmark>>() {
            @Override
            public List<Bookmark> call() throws Exception {
                boolean legacy;
                // Each re-run opens a new cursor on the same bound query.
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.this.database, query, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int issueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_id");
                    int contentNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_name");
                    int issueTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_type");
                    int sectionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "section");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int pageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page");
                    int pageLabelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page_label");
                    int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
                    int thumbnailPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail_path");
                    int presenterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenter");
                    int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
                    int legacyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "legacy");
                    int pageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageId");
                    int pageAliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageAlias");
                    int sharingEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingEnabled");
                    int sharingTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingText");
                    int sharingUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingUrl");
                    int customDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customData");
                    // Presized from this run's row count; a run with no matches emits an empty
                    // list.
                    ArrayList<Bookmark> bookmarks = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idIndex);
                        String issueId = cursor.getString(issueIdIndex);
                        String contentName = cursor.getString(contentNameIndex);
                        String issueType = cursor.getString(issueTypeIndex);
                        String section = cursor.getString(sectionIndex);
                        String title = cursor.getString(titleIndex);
                        // isNull keeps a NULL page as null, though the WHERE clause only returns
                        // rows whose page equals the bound value.
                        Integer page = cursor.isNull(pageIndex) ? null : Integer.valueOf(cursor.getInt(pageIndex));
                        String pageLabel = cursor.getString(pageLabelIndex);
                        String note = cursor.getString(noteIndex);
                        String thumbnailPath = cursor.getString(thumbnailPathIndex);
                        String presenter = cursor.getString(presenterIndex);
                        byte[] state = cursor.getBlob(stateIndex);
                        Long created = cursor.isNull(createdIndex) ? null : Long.valueOf(cursor.getLong(createdIndex));
                        // Non-zero legacy reads as true.
                        if (cursor.getInt(legacyIndex) != 0) {
                            legacy = true;
                        } else {
                            legacy = false;
                        }
                        // Column values are passed in SELECT order, with custom data decoded by
                        // the shared converter.
                        bookmarks.add(new Bookmark(id, issueId, contentName, issueType, section, title, page, pageLabel, note, thumbnailPath, presenter, state, created, legacy, cursor.getString(pageIdIndex), cursor.getString(pageAliasIndex), cursor.getInt(sharingEnabledIndex) != 0, cursor.getString(sharingTextIndex), cursor.getString(sharingUrlIndex), BookmarkDaoImpl.this.converter.deserialize(cursor.getString(customDataIndex))));
                    }
                    return bookmarks;
                } finally {
                    // Only the cursor is closed per run; the query must survive for the next table
                    // change.
                    cursor.close();
                }
            }

            // Releases the pooled query once the callable is garbage-collected, after which the
            // stream cannot run it again.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    /**
     * Suspend lookup of one bookmark by id, resuming with null when no row matches or when id is
     * null.
     */
    @Override
    public Object findById(String id, Continuation<? super Bookmark> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT `bookmarks`.`id` AS `id`, `bookmarks`.`issue_id` AS `issue_id`, `bookmarks`.`content_name` AS `content_name`, `bookmarks`.`issue_type` AS `issue_type`, `bookmarks`.`section` AS `section`, `bookmarks`.`title` AS `title`, `bookmarks`.`page` AS `page`, `bookmarks`.`page_label` AS `page_label`, `bookmarks`.`note` AS `note`, `bookmarks`.`thumbnail_path` AS `thumbnail_path`, `bookmarks`.`presenter` AS `presenter`, `bookmarks`.`state` AS `state`, `bookmarks`.`created` AS `created`, `bookmarks`.`legacy` AS `legacy`, `bookmarks`.`pageId` AS `pageId`, `bookmarks`.`pageAlias` AS `pageAlias`, `bookmarks`.`sharingEnabled` AS `sharingEnabled`, `bookmarks`.`sharingText` AS `sharingText`, `bookmarks`.`sharingUrl` AS `sharingUrl`, `bookmarks`.`customData` AS `customData` FROM bookmarks WHERE id = ?", 1);
        if (id == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, id);
        }
        // Runs once outside a transaction, with the single Bookmark or null passed to the
        // continuation.
        return CoroutinesRoom.execute(this.database, false, new Callable<Bookmark>() {
            @Override
            public Bookmark call() throws Exception {
                Bookmark bookmark;
                boolean legacy;
                // Opens the cursor on the bound query; the row count is not needed because only
                // one row is read.
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.this.database, query, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int issueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_id");
                    int contentNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_name");
                    int issueTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_type");
                    int sectionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "section");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int pageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page");
                    int pageLabelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page_label");
                    int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
                    int thumbnailPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail_path");
                    int presenterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenter");
                    int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
                    int legacyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "legacy");
                    int pageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageId");
                    int pageAliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageAlias");
                    int sharingEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingEnabled");
                    int sharingTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingText");
                    int sharingUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingUrl");
                    int customDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customData");
                    // Only the first row is mapped; any further rows with the same id are ignored.
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(idIndex);
                        String issueId = cursor.getString(issueIdIndex);
                        String contentName = cursor.getString(contentNameIndex);
                        String issueType = cursor.getString(issueTypeIndex);
                        String section = cursor.getString(sectionIndex);
                        String title = cursor.getString(titleIndex);
                        // isNull keeps an absent page as null.
                        Integer page = cursor.isNull(pageIndex) ? null : Integer.valueOf(cursor.getInt(pageIndex));
                        String pageLabel = cursor.getString(pageLabelIndex);
                        String note = cursor.getString(noteIndex);
                        String thumbnailPath = cursor.getString(thumbnailPathIndex);
                        String presenter = cursor.getString(presenterIndex);
                        byte[] state = cursor.getBlob(stateIndex);
                        Long created = cursor.isNull(createdIndex) ? null : Long.valueOf(cursor.getLong(createdIndex));
                        // Any non-zero legacy value reads as true.
                        if (cursor.getInt(legacyIndex) != 0) {
                            legacy = true;
                        } else {
                            legacy = false;
                        }
                        // Same column order and custom-data decoding as the list readers above.
                        bookmark = new Bookmark(id, issueId, contentName, issueType, section, title, page, pageLabel, note, thumbnailPath, presenter, state, created, legacy, cursor.getString(pageIdIndex), cursor.getString(pageAliasIndex), cursor.getInt(sharingEnabledIndex) != 0, cursor.getString(sharingTextIndex), cursor.getString(sharingUrlIndex), BookmarkDaoImpl.this.converter.deserialize(cursor.getString(customDataIndex)));
                    } else {
                        // No matching row gives a null result rather than an exception.
                        bookmark = null;
                    }
                    return bookmark;
                } finally {
                    // Both the cursor and the pooled query are released after this one run.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Blocking insert of one bookmark in its own transaction; nothing is returned, and a rejected
     * row surfaces as an exception from insertAdapter.
     */
    @Override
    public void insert(Bookmark bookmark) {
        // Same guard as delete: Room rejects this blocking call inside a coroutine transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Binds the bookmark into the adapter's INSERT statement and executes it, throwing
            // when OR ABORT rejects the row.
            this.insertAdapter.insert(bookmark);
            // Reached only if insert did not throw; without it endTransaction would roll the new
            // row back.
            this.database.setTransactionSuccessful();
        } finally {
            // Runs on both paths, committing after success and rolling back after an exception.
            this.database.endTransaction();
        }
    }

    /**
     * Streams the whole table, emitting the full list again after each change to bookmarks.
     */
    @Override
    public Flowable<List<Bookmark>> observeAll() {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT `bookmarks`.`id` AS `id`, `bookmarks`.`issue_id` AS `issue_id`, `bookmarks`.`content_name` AS `content_name`, `bookmarks`.`issue_type` AS `issue_type`, `bookmarks`.`section` AS `section`, `bookmarks`.`title` AS `title`, `bookmarks`.`page` AS `page`, `bookmarks`.`page_label` AS `page_label`, `bookmarks`.`note` AS `note`, `bookmarks`.`thumbnail_path` AS `thumbnail_path`, `bookmarks`.`presenter` AS `presenter`, `bookmarks`.`state` AS `state`, `bookmarks`.`created` AS `created`, `bookmarks`.`legacy` AS `legacy`, `bookmarks`.`pageId` AS `pageId`, `bookmarks`.`pageAlias` AS `pageAlias`, `bookmarks`.`sharingEnabled` AS `sharingEnabled`, `bookmarks`.`sharingText` AS `sharingText`, `bookmarks`.`sharingUrl` AS `sharingUrl`, `bookmarks`.`customData` AS `customData` FROM bookmarks", 0);
        // Watches only the bookmarks table; the query is reused across runs and released in
        // finalize.
        return RxRoom.createFlowable(this.database, false, new String[]{"bookmarks"}, new Callable<List<Bookmark>>() {
            @Override
            public List<Bookmark> call() throws Exception {
                boolean legacy;
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.this.database, query, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int issueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_id");
                    int contentNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_name");
                    int issueTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issue_type");
                    int sectionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "section");
                    int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                    int pageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page");
                    int pageLabelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "page_label");
                    int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
                    int thumbnailPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail_path");
                    int presenterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenter");
                    int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
                    int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
                    int legacyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "legacy");
                    int pageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageId");
                    int pageAliasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pageAlias");
                    int sharingEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingEnabled");
                    int sharingTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingText");
                    int sharingUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sharingUrl");
                    int customDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customData");
                    // Presized from the row count; an empty table emits an empty list.
                    ArrayList<Bookmark> bookmarks = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idIndex);
                        String issueId = cursor.getString(issueIdIndex);
                        String contentName = cursor.getString(contentNameIndex);
                        String issueType = cursor.getString(issueTypeIndex);
                        String section = cursor.getString(sectionIndex);
                        String title = cursor.getString(titleIndex);
                        // isNull keeps a NULL page as null.
                        Integer page = cursor.isNull(pageIndex) ? null : Integer.valueOf(cursor.getInt(pageIndex));
                        String pageLabel = cursor.getString(pageLabelIndex);
                        String note = cursor.getString(noteIndex);
                        String thumbnailPath = cursor.getString(thumbnailPathIndex);
                        String presenter = cursor.getString(presenterIndex);
                        byte[] state = cursor.getBlob(stateIndex);
                        Long created = cursor.isNull(createdIndex) ? null : Long.valueOf(cursor.getLong(createdIndex));
                        // Non-zero legacy values read as true.
                        if (cursor.getInt(legacyIndex) != 0) {
                            legacy = true;
                        } else {
                            legacy = false;
                        }
                        // One Bookmark per row, built in column order with custom data decoded
                        // last.
                        bookmarks.add(new Bookmark(id, issueId, contentName, issueType, section, title, page, pageLabel, note, thumbnailPath, presenter, state, created, legacy, cursor.getString(pageIdIndex), cursor.getString(pageAliasIndex), cursor.getInt(sharingEnabledIndex) != 0, cursor.getString(sharingTextIndex), cursor.getString(sharingUrlIndex), BookmarkDaoImpl.this.converter.deserialize(cursor.getString(customDataIndex))));
                    }
                    return bookmarks;
                } finally {
                    // The cursor is closed after each run while the query stays acquired for the
                    // next change.
                    cursor.close();
                }
            }

            // Returns the query to the pool only when the callable is garbage-collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    /**
     * Streams the number of rows with a non-null id, counting again after each change to
     * bookmarks, e.g. three rows with one NULL id emit 2.
     */
    @Override
    public Flowable<Long> observeCount() {
        // count(id) skips NULL ids, unlike count(*); with no placeholders the query has 0 argument
        // slots.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT count(id) FROM bookmarks", 0);
        return RxRoom.createFlowable(this.database, false, new String[]{"bookmarks"}, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Stays null only if the cursor has no row or holds NULL; count always returns one
                // non-null row, so an empty table yields 0.
                Long count = null;
                Cursor cursor = DBUtil.query(BookmarkDaoImpl.this.database, query, false, null);
                try {
                    // Column 0 is the only result column, so it is read by position rather than by
                    // name.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        count = Long.valueOf(cursor.getLong(0));
                    }
                    return count;
                } finally {
                    // Only the cursor is closed here; the query is kept for the next recount.
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the pooled count query once the callable is garbage-collected.
                query.release();
            }
        });
    }
}
