/*
 * Writes a kiosk catalog into the local SQLite database, replacing or removing stored
 * publications, issues, preview issues, promo content and categories to match it. Callers use
 * either synchronize, which writes publications and categories without deleting any publication or
 * issue, or syncObservable, which also syncs promo content, deletes what the catalog no longer
 * holds and emits a SynchronizationResult listing the removed items. Both run their writes through
 * Database.executeAsync and block until it completes. One ContentValues object is passed down and
 * refilled for each row written. Reactive chains are used as sequential steps: deletes are
 * deferred until subscribed and blockingSubscribe drains them on the calling thread.
 */
package com.raltalor.purple.android.kiosk.purple;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.util.Pair;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.common.base.Optional;
import com.raltalor.purple.android.storage.db.Database;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Category;
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.IssueAsset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KioskSynchronizer {

	private static final Logger logger = LoggerFactory.getLogger(KioskSynchronizer.class);

	/**
	 * Database wrapper whose executeAsync supplies the SupportSQLiteDatabase that every write
	 * below goes through; subclasses can reach it too.
	 */
	protected final Database mDatabase;

	protected KioskSynchronizer(Database database) {
		mDatabase = database;
	}

	/**
	 * The SQL builders paste table and column names into the text and leave values as ?
	 * placeholders; callers here pass only fixed names and bind ids as arguments.
	 */
	private static String buildSelectAll(String table) {
		return String.format("SELECT * FROM %s", table);
	}

	private static String buildSelectWhere(String table, String column) {
		return String.format("SELECT * FROM %s WHERE %s = ?", table, column);
	}

	/**
	 * Produces the "column = ?" form used by delete, update and query calls; for example
	 * buildWhereEquals("issue_id") gives issue_id = ?.
	 */
	private static String buildWhereEquals(String column) {
		return String.format("%s = ?", column);
	}

	/**
	 * Returns the varargs array itself, one bound value per ? placeholder.
	 */
	private static String[] toArgsArray(String... args) {
		return args;
	}

	/**
	 * Returns the number of rows removed; a null whereClause removes every row of the table, which
	 * persistCategories relies on.
	 */
	private static int deleteRows(SupportSQLiteDatabase database, String table, String whereClause, String... args) {
		return database.delete(table, whereClause, args);
	}

	/**
	 * With CONFLICT_ABORT a constraint violation fails the insert instead of replacing or skipping
	 * the row.
	 */
	private static long insertRow(SupportSQLiteDatabase database, String table, ContentValues values) {
		return database.insert(table, SQLiteDatabase.CONFLICT_ABORT, values);
	}

	// inserts the row, or updates the existing row when the insert is ignored
	private static void upsertRow(SupportSQLiteDatabase database, String table, ContentValues values, String where,
	                              String value) {
		// Example: a stored publication with id p1 makes this insert return -1, so the next step
		// runs an update on publications where id = p1 with the same values; a new id is simply
		// inserted.
		long id = database.insert(table, SQLiteDatabase.CONFLICT_IGNORE, values);
		if (id == -1L) {
			database.update(table, SQLiteDatabase.CONFLICT_ABORT, values, buildWhereEquals(where), toArgsArray(value));
		}
	}

	/**
	 * Runs the query only when subscribed, maps every cursor row through mappingMethod into a
	 * list, closes the cursor, then emits the mapped items one by one. The same ContentValues
	 * instance is refilled for each row, so the mapping function must copy what it keeps. An empty
	 * result completes without items.
	 */
	private static <T> Observable<T> queryMapped(final Callable<Cursor> queryMethod,
	                                             final Function<ContentValues, T> mappingMethod) {
		return Observable.defer(() -> Observable
				.fromCallable(() -> {
					try (Cursor cursor = queryMethod.call()) {
						final List<T> mappingResult = new ArrayList<>(cursor.getCount());
						final ContentValues contentValues = new ContentValues(cursor.getColumnCount());
						while (cursor.moveToNext()) {
							DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
							mappingResult.add(mappingMethod.apply(contentValues));
						}
						return mappingResult;
					}
				})
				.flatMap(Observable::fromIterable));
	}

	/**
	 * Deferred so the delete runs only when the returned stream is subscribed; each subscription
	 * deletes again and emits the row count once, even when it is zero.
	 */
	private static Observable<Integer> deleteRowsAsync(final SupportSQLiteDatabase database, String table,
	                                                   String whereClause, String... args) {
		return Observable.defer(() -> Observable.fromCallable(() -> deleteRows(database, table, whereClause, args)));
	}

	/**
	 * Sync into database
	 *
	 * @param kiosk the kiosk to sync with
	 */
	public void synchronize(Kiosk kiosk) {
		// Publications are written without deleting removed publications or stale issues, and
		// promo content is left alone. A failure here is thrown to the caller (unchecked).
		mDatabase.executeAsync((SupportSQLiteDatabase database) -> persistSyncData(kiosk, database))
		         .ignoreElements()
		         .blockingAwait();
	}

	/**
	 * Shares persistPublicationsSync with the full sync but passes false for both delete flags, so
	 * it only upserts; its SynchronizationResult stays local and is discarded. The returned
	 * Optional carries nothing and the caller drops it with ignoreElements.
	 */
	private Optional persistSyncData(Kiosk kiosk, SupportSQLiteDatabase database) throws Exception {
		final ContentValues contentValues = new ContentValues();
		final SynchronizationResult result = new SynchronizationResult();
		persistPublicationsSync(result, database, contentValues, kiosk.getPublications(), false, false);
		// Categories are rewritten in full even on this path.
		persistCategories(result, database, contentValues, kiosk.getCategories());
		return Optional.absent();
	}

	/**
	 * Decides whether a stored issue may be deleted when the catalog no longer lists it or its
	 * publication; issues it rejects stay in the database.
	 */
	protected abstract boolean isIssueAllowed(Issue issue);

	/**
	 * Decides whether a stored publication missing from the catalog may be removed; rejected
	 * publications keep all their rows.
	 */
	protected abstract boolean isPublicationAllowed(Publication publication);

	/**
	 * Hook run after a successful full sync, before the result is emitted; skipped when the sync
	 * throws and never called by synchronize.
	 */
	protected void onSyncEnd() {
	}

	/**
	 * Hook run just before the full sync writes anything; only the syncObservable path calls it.
	 */
	protected void onSyncStart() {
	}

	/**
	 * Sync into database and emit the result of the synchronization.
	 *
	 * @param kiosk kiosk to use
	 */
	public Observable<SynchronizationResult> syncObservable(Kiosk kiosk) {
		// Nothing happens until subscription, and each subscriber starts its own full sync on the
		// subscribing thread unless a scheduler is applied, blocking it until the database work
		// finishes.
		return Observable.create(emitter -> runSync(kiosk, emitter));
	}

	/**
	 * On success emits exactly one result and completes; a RuntimeException from a hook or the
	 * database is logged and sent as a KioskSynchronizationException error instead.
	 */
	private void runSync(Kiosk kiosk, ObservableEmitter<SynchronizationResult> emitter) throws Exception {
		try {
			logger.debug("Kiosk synchronization started");
			final SynchronizationResult synchronizationResult = new SynchronizationResult();
			onSyncStart();
			runSynchronization(kiosk, synchronizationResult);
			onSyncEnd();
			emitter.onNext(synchronizationResult);
			emitter.onComplete();
			logger.debug("Kiosk synchronization finished");
		} catch (RuntimeException e) {
			logger.error("Error: {}", e.getMessage(), e);
			emitter.onError(new KioskSynchronizationException(e));
		}
	}

	private void runSynchronization(final Kiosk kiosk, final SynchronizationResult synchronizationResult) {
		// An error inside the transaction is thrown here (unchecked), so runSync reports it as an
		// error event instead of a result.
		mDatabase.executeAsync((SupportSQLiteDatabase database) -> persistSyncDataWithPromos(kiosk, synchronizationResult, database))
		         .ignoreElements()
		         .blockingAwait();
	}

	/**
	 * Order: promo content first, then publications with removal of stale issues and of
	 * publications gone from the catalog, then a full rewrite of categories. One ContentValues is
	 * shared by all steps.
	 */
	private Optional persistSyncDataWithPromos(final Kiosk kiosk, final SynchronizationResult synchronizationResult,
	                                      final SupportSQLiteDatabase database) throws Exception {
		final ContentValues contentValues = new ContentValues();
		persistPromoContents(database, kiosk.getPromoContent(), contentValues, synchronizationResult);
		persistPublications(synchronizationResult, database, contentValues, kiosk.getPublications());
		persistCategories(synchronizationResult, database, contentValues, kiosk.getCategories());
		return Optional.absent();
	}

	/**
	 * With a promo in the catalog, stored promos of a different version are dropped with their
	 * content bundles and assets, then the incoming promo and its children are upserted under its
	 * id. Example: stored version 3 and incoming version 4 delete the stored rows before the new
	 * ones are written; equal versions delete nothing and rows are updated in place. With no
	 * promo, every stored promo and its children are deleted.
	 */
	private void persistPromoContents(SupportSQLiteDatabase database, PromoContent promoContent,
	                                  ContentValues contentValues, SynchronizationResult synchronizationResult) {
		if (promoContent != null) {
			// The promo row delete is flatMapped back to the promo so the subscriber can still
			// read its id for the child deletes. Promos replaced here are not added to the result.
			queryMapped(() -> database.query("SELECT * FROM promo_contents"), PromoContent::fromContentValues)
					.filter(existingPromoContent -> existingPromoContent.getVersion() != promoContent.getVersion())
					.flatMap(existingPromoContent -> deleteRowsAsync(database, "promo_contents", buildWhereEquals("id"),
					                                                 existingPromoContent.getId())
							.flatMap(dummyInt -> Observable.just(existingPromoContent)))
					.blockingSubscribe(existingPromoContent -> {
						deleteRows(database, "content_bundles", buildWhereEquals("promo_content_id"),
						           existingPromoContent.getId());
						deleteRows(database, "assets", buildWhereEquals("promo_content_id"),
						           existingPromoContent.getId());
					}, RethrowingErrorConsumer.INSTANCE);
			promoContent.toContentValues(contentValues);
			// Upserted by id so an unchanged version keeps its row and takes the new values.
			upsertRow(database, "promo_contents", contentValues, "id", promoContent.getId());
			for (ContentBundle contentBundle : promoContent.getContentBundles()) {
				// Each bundle, and each asset below, is tied to the promo through its promo
				// content id before its values are written.
				contentBundle.setPromoContentId(promoContent.getId());
				contentBundle.toContentValues(contentValues);
				upsertRow(database, "content_bundles", contentValues, "id", contentBundle.getId());
			}
			for (Asset asset : promoContent.getAssets()) {
				asset.setPromoContentId(promoContent.getId());
				asset.toContentValues(contentValues);
				upsertRow(database, "assets", contentValues, "id", asset.getId());
			}
		} else {
			// Catalog without promo content: every stored promo is removed and, unlike a version
			// change, reported in the result as a deleted item.
			queryMapped(() -> database.query("SELECT * FROM promo_contents"), PromoContent::fromContentValues)
					.flatMap(existingPromoContent -> deleteRowsAsync(database, "promo_contents", buildWhereEquals("id"),
					                                                 existingPromoContent.getId())
							.flatMap(dummyInt -> Observable.just(existingPromoContent)))
					.blockingSubscribe(existingPromoContent -> {
						deleteRows(database, "content_bundles", buildWhereEquals("promo_content_id"),
						           existingPromoContent.getId());
						deleteRows(database, "assets", buildWhereEquals("promo_content_id"),
						           existingPromoContent.getId());
						synchronizationResult.addDeletedIssue(existingPromoContent);
					}, RethrowingErrorConsumer.INSTANCE);
		}
	}

	private void persistPublications(final SynchronizationResult synchronizationResult,
	                                 final SupportSQLiteDatabase database,
	                                 final ContentValues contentValues,
	                                 final List<Publication> publications) {
		// Full sync path: both delete flags are on, so stale issues and publications missing from
		// the catalog are removed.
		persistPublicationsSync(synchronizationResult, database, contentValues, publications, true, true);
	}

	/**
	 * Persists publications in catalog order while collecting their ids; deleteRemovedPublications
	 * needs the complete set, so it runs only after the loop. With an empty list and deletion on,
	 * every allowed stored publication becomes a removal candidate.
	 */
	private void persistPublicationsSync(final SynchronizationResult synchronizationResult,
	                                     final SupportSQLiteDatabase database, final ContentValues contentValues,
	                                     final List<Publication> publications,
	                                     final boolean deleteRemovedPublications,
	                                     final boolean deleteStaleIssues) {
		final Set<String> persistedPublicationIds = new HashSet<>(publications.size());
		for (final Publication publication : publications) {
			persistPublication(database, persistedPublicationIds, publication, contentValues, synchronizationResult,
			                   deleteStaleIssues);
		}
		if (deleteRemovedPublications) {
			deleteRemovedPublications(database, persistedPublicationIds, synchronizationResult);
		}
	}

	/**
	 * Overridable per-publication step: the id is recorded before any write, the publication row
	 * is upserted, then its issues, subscriptions, properties and toc settings are written in that
	 * order.
	 */
	protected void persistPublication(SupportSQLiteDatabase database, Set<String> persistedPublications,
	                                  Publication publication, ContentValues contentValues,
	                                  SynchronizationResult synchronizationResult, final boolean deleteStaleIssues) {
		final String publicationId = publication.getId();
		persistedPublications.add(publicationId);
		publication.toContentValues(contentValues);
		upsertRow(database, "publications", contentValues, "id", publicationId);
		persistPublicationIssues(database, publication, contentValues, synchronizationResult, deleteStaleIssues);
		persistPublicationSubscriptions(database, publication, contentValues);
		persistPublicationProperties(database, publication, contentValues);
		persistPublicationTocSettings(database, publication, contentValues);
	}

	private void persistPublicationTocSettings(SupportSQLiteDatabase database,
	                                           Publication publication, ContentValues contentValues) {
		final String publicationId = publication.getId();
		// Delete-then-insert replaces the stored toc settings of this publication with a single
		// new row.
		deleteRows(database, "toc_settings", buildWhereEquals("publication_id"),
		           publicationId);
		publication.getTocSettings().toContentValues(contentValues);
		insertRow(database, "toc_settings", contentValues);
	}

	private void persistPublicationProperties(SupportSQLiteDatabase database, Publication publication,
	                                          ContentValues contentValues) {
		final String publicationId = publication.getId();
		// Properties are replaced wholesale: all rows tagged with this publication id are removed,
		// then each incoming property is tagged and inserted.
		deleteRows(database, "properties", buildWhereEquals("publication_id"),
		           publicationId);
		for (Property property : publication.getProperties()) {
			property.setPublicationId(publicationId);
			property.toContentValues(contentValues);
			insertRow(database, "properties", contentValues);
		}
	}

	private void persistPublicationIssues(SupportSQLiteDatabase database, Publication publication,
	                                      ContentValues contentValues,
	                                      SynchronizationResult synchronizationResult, final boolean deleteStaleIssues) {
		final String publicationId = publication.getId();
		final List<String> existingIssueIds = new ArrayList<>();
		// persistIssue records each issue id in existingIssueIds, which the stale check below
		// compares against.
		for (Issue issue : publication.getIssues()) {
			persistIssue(database, publication, existingIssueIds, issue, contentValues, synchronizationResult);
		}
		if (deleteStaleIssues) {
			// Example: stored issues i1, i2, i3 and incoming i1, i3 leave only i2; if
			// isIssueAllowed accepts it, its thumbnails, bundles, assets, properties, previews and
			// row are deleted and it is added to the result. The publication is attached after
			// isIssueAllowed runs.
			queryIssues(database, publicationId)
					.filter(issue -> !existingIssueIds.contains(issue.getId()))
					.filter(this::isIssueAllowed)
					.doOnNext(issue -> issue.setPublication(publication))
					.flatMap(issue -> deleteIssueContentsOnly(database, synchronizationResult, issue))
					.blockingSubscribe(synchronizationResult::addDeletedIssue, SneakyConsumer.INSTANCE);
		}
	}

	/**
	 * Used for a publication that has left the catalog: deletes every stored issue that
	 * isIssueAllowed accepts and reports each, then pairs the issues still stored with the
	 * publication. Example: issues a (allowed) and b (rejected) leave [b], so the caller keeps the
	 * publication; an empty list lets it be deleted. Here the publication is attached before
	 * isIssueAllowed runs.
	 */
	private ObservableSource<Pair<List<Issue>, Publication>> deleteStaleIssues(
			SupportSQLiteDatabase database, SynchronizationResult synchronizationResult,
			Publication publication) throws Exception {
		final String publicationId = publication.getId();
		// The second query is subscribed through andThen only after all deletions complete, so the
		// list shows what survived them.
		return queryIssues(database, publicationId)
				.doOnNext(issue -> issue.setPublication(publication))
				.filter(this::isIssueAllowed)
				.flatMap(issue -> deleteIssueContents(database, synchronizationResult, issue))
				.doOnNext(synchronizationResult::addDeletedIssue)
				.ignoreElements()
				.andThen(queryIssues(database, publicationId))
				.toList()
				.zipWith(Single.just(publication), Pair::create)
				.toObservable();
	}

	/**
	 * Deletes the issue's dependent rows and then its row in a fixed order, since concat
	 * subscribes each deferred delete only after the previous one finishes. The summed counts are
	 * discarded; the issue is always emitted once because the row deletes emit a count even when
	 * nothing matches.
	 */
	private ObservableSource<Issue> deleteIssueContentsOnly(
			final SupportSQLiteDatabase database, final SynchronizationResult synchronizationResult, final Issue issue)
			throws Exception {
		return Observable.concat(Arrays
				.asList(deleteIssueThumbnails(database, issue), deleteIssueContentBundles(database, issue),
				        deleteIssueAssets(database, issue), deleteIssueProperties(database, issue),
				        deletePreviewIssuesForIssue(database, issue,  synchronizationResult), deleteIssueRow(database, issue)))
				.reduce((previous, current) -> previous + current)
				.flatMapObservable(t -> Observable.just(issue));
	}

	/**
	 * Same deletions and order as deleteIssueContentsOnly, emitting the issue once after all of
	 * them; used on the removed-publication path.
	 */
	private ObservableSource<Issue> deleteIssueContents(
			final SupportSQLiteDatabase database, final SynchronizationResult synchronizationResult, final Issue issue)
			throws Exception {
		return Observable.concat(Arrays
		                        .asList(deleteIssueThumbnails(database, issue), deleteIssueContentBundles(database, issue),
		                                deleteIssueAssets(database, issue), deleteIssueProperties(database, issue),
		                                deletePreviewIssuesForIssue(database, issue,  synchronizationResult), deleteIssueRow(database, issue)))
		        .reduce((previous, current) -> previous + current)
		        .toObservable()
		        .flatMap(t -> Observable.just(issue));
	}

	/**
	 * Each stored preview of the issue gets the issue attached and has its bundles, assets and row
	 * deleted; deletePreviewIssueContents also reports it as deleted. Emits one row count per
	 * preview, or nothing when the issue has none.
	 */
	private Observable<Integer> deletePreviewIssuesForIssue(SupportSQLiteDatabase database, Issue issue,
	                                                        SynchronizationResult synchronizationResult) {
		return queryMapped(
				() -> database.query(buildSelectWhere("preview_issues", "issue_id"), toArgsArray(issue.getId())),
				PaidIssue::fromContentValues)
				.doOnNext(previewIssue -> previewIssue.setIssue(issue))
				.flatMap(previewIssue -> deletePreviewIssueContents(database, synchronizationResult, previewIssue));
	}

	private Observable<Integer> deleteIssueRow(SupportSQLiteDatabase database, Issue issue) {
		return deleteRowsAsync(database, "issues", "id = ?", issue.getId());
	}

	private Observable<Integer> deleteIssueProperties(SupportSQLiteDatabase database, Issue issue) {
		return deleteRowsAsync(database, "properties", buildWhereEquals("issue_id"),
		                       issue.getId());
	}

	private Observable<Integer> deleteIssueContentBundles(SupportSQLiteDatabase database, Issue issue) {
		return deleteRowsAsync(database, "content_bundles",
		                           buildWhereEquals("issue_id"), issue.getId());
	}

	private Observable<Integer> deleteIssueAssets(SupportSQLiteDatabase database, Issue issue) {
		return deleteRowsAsync(database, "assets", buildWhereEquals("issue_id"),
		                       issue.getId());
	}

	private Observable<Integer> deleteIssueThumbnails(SupportSQLiteDatabase database, Issue issue) {
		return deleteRowsAsync(database, "thumbnails", buildWhereEquals("issue_id"),
		                       issue.getId());
	}

	/**
	 * Overridable per-issue step: records the id for the stale check, upserts the issue row,
	 * replaces its thumbnails, bundles, assets and properties, then syncs its preview. An override
	 * that skips recording the id would have the stored issue deleted as stale on the full sync.
	 */
	protected void persistIssue(SupportSQLiteDatabase database, Publication publication,
	                            List<String> existingIssueIds, Issue issue, ContentValues contentValues,
	                            SynchronizationResult synchronizationResult) {
		existingIssueIds.add(issue.getId());
		issue.toContentValues(contentValues);
		upsertRow(database, "issues", contentValues, "id", issue.getId());
		persistIssueThumbnails(database, issue, contentValues);
		persistIssueContentBundles(database, issue, contentValues);
		persistIssueAssets(database, issue, contentValues);
		persistIssueProperties(database, issue, contentValues);
		persistPreviewIssue(database, issue, contentValues, synchronizationResult);
	}

	private void persistPreviewIssue(SupportSQLiteDatabase database, Issue issue, ContentValues contentValues,
	                                 SynchronizationResult synchronizationResult) {
		final PaidIssue previewIssue = issue.getPreviewIssue();
		if (previewIssue != null) {
			// Stored previews whose version differs from the incoming one are deleted with their
			// bundles and assets and reported as deleted; a same-version preview is kept and
			// overwritten below. Example: stored version 2 and incoming 2 delete nothing; incoming
			// 3 deletes and reports the stored preview.
			queryMapped(
					() -> database.query(buildSelectWhere("preview_issues", "issue_id"), toArgsArray(issue.getId())),
					PaidIssue::fromContentValues)
					.filter(storedPreview -> storedPreview.getVersion() != previewIssue.getVersion())
					.flatMap(storedPreview -> deleteStoredPreviewIssueRow(database, storedPreview))
					.blockingSubscribe(preview -> {
						deleteRows(database, "content_bundles", buildWhereEquals("preview_issue_id"),
						           preview.getId());
						deleteRows(database, "assets", buildWhereEquals("preview_issue_id"),
						           preview.getId());
						preview.setIssue(issue);
						synchronizationResult.addDeletedIssue(preview);
					}, ThrowingErrorConsumer.INSTANCE);
			previewIssue.toContentValues(contentValues);
			// Bundles and assets here are upserted by id rather than cleared first, so a kept
			// same-version preview has its rows updated in place.
			upsertRow(database, "preview_issues", contentValues, "id", previewIssue.getId());
			for (ContentBundle contentBundle : previewIssue.getContentBundles()) {
				contentBundle.setPreviewIssueId(previewIssue.getId());
				contentBundle.toContentValues(contentValues);
				upsertRow(database, "content_bundles", contentValues, "id",
				          contentBundle.getId());
			}
			for (Asset asset : previewIssue.getAssets()) {
				asset.setPreviewIssueId(previewIssue.getId());
				asset.toContentValues(contentValues);
				upsertRow(database, "assets", contentValues, "id", asset.getId());
			}
		} else {
			// Issue without a preview in the catalog: every stored preview for it is deleted with
			// its bundles and assets and reported in the result.
			queryMapped(
					() -> database.query(buildSelectWhere("preview_issues", "issue_id"), toArgsArray(issue.getId())),
					PaidIssue::fromContentValues)
					.flatMap(storedPreview -> deleteStoredPreviewIssueRow(database, storedPreview))
					.blockingSubscribe(preview -> {
						deleteRows(database, "content_bundles", buildWhereEquals("preview_issue_id"),
						           preview.getId());
						deleteRows(database, "assets", buildWhereEquals("preview_issue_id"),
						           preview.getId());
						preview.setIssue(issue);
						synchronizationResult.addDeletedIssue(preview);
					}, RethrowingConsumer.INSTANCE);
		}
	}

	/**
	 * Replaces the issue's properties: rows with this issue id are removed first, so the plain
	 * inserts below do not collide with the issue's old rows.
	 */
	private void persistIssueProperties(SupportSQLiteDatabase database, Issue issue, ContentValues contentValues) {
		final String issueId = issue.getId();
		deleteRows(database, "properties", buildWhereEquals("issue_id"), issueId);
		for (Property property : issue.getProperties()) {
			property.setIssueId(issueId);
			property.toContentValues(contentValues);
			insertRow(database, "properties", contentValues);
		}
	}

	private void persistIssueAssets(SupportSQLiteDatabase database, Issue issue, ContentValues contentValues) {
		final String issueId = issue.getId();
		// Same delete-then-insert replacement for assets keyed by issue id.
		deleteRows(database, "assets", buildWhereEquals("issue_id"), issueId);
		for (Asset asset : issue.getAssets()) {
			asset.setIssueId(issueId);
			asset.toContentValues(contentValues);
			insertRow(database, "assets", contentValues);
		}
	}

	private void persistIssueContentBundles(SupportSQLiteDatabase database, Issue issue, ContentValues contentValues) {
		final String issueId = issue.getId();
		// Same replacement for content bundles keyed by issue id.
		deleteRows(database, "content_bundles", buildWhereEquals("issue_id"), issueId);
		for (ContentBundle contentBundle : issue.getContentBundles()) {
			contentBundle.setIssueId(issueId);
			contentBundle.toContentValues(contentValues);
			insertRow(database, "content_bundles", contentValues);
		}
	}

	private void persistIssueThumbnails(SupportSQLiteDatabase database, Issue issue, ContentValues contentValues) {
		final String issueId = issue.getId();
		// Same replacement for thumbnails keyed by issue id.
		deleteRows(database, "thumbnails", buildWhereEquals("issue_id"), issueId);
		for (IssueAsset thumbnail : issue.getThumbnails()) {
			thumbnail.setIssueId(issueId);
			thumbnail.toContentValues(contentValues);
			insertRow(database, "thumbnails", contentValues);
		}
	}

	/**
	 * Deletes this publication's stored subscriptions, then inserts each incoming one and replaces
	 * its properties by subscription id.
	 */
	private void persistPublicationSubscriptions(SupportSQLiteDatabase database, Publication publication,
	                                             ContentValues contentValues) {
		final String publicationId = publication.getId();
		deleteRows(database, "subscriptions", buildWhereEquals("publication_id"), publicationId);
		for (PublicationSubscription subscription : publication.getSubscriptions()) {
			subscription.toContentValues(contentValues);
			insertRow(database, "subscriptions", contentValues);
			// Must stay after the insert, because it refills the shared contentValues with
			// property values.
			persistSubscriptionProperties(database, subscription, contentValues);
		}
	}

	private void persistSubscriptionProperties(SupportSQLiteDatabase database, PublicationSubscription subscription,
	                                           ContentValues contentValues) {
		final String subscriptionId = subscription.getId();
		deleteRows(database, "properties", buildWhereEquals("subscription_id"), subscriptionId);
		for (Property property : subscription.getProperties()) {
			property.setSubscriptionId(subscriptionId);
			property.toContentValues(contentValues);
			insertRow(database, "properties", contentValues);
		}
	}

	/**
	 * Stored subscriptions of one publication, read when that publication is deleted.
	 */
	private Observable<PublicationSubscription> querySubscriptions(SupportSQLiteDatabase database,
	                                                              String publicationId) {
		return queryMapped(
				() -> database.query(
						buildSelectWhere("subscriptions", "publication_id"),
						toArgsArray(publicationId)),
				PublicationSubscription::fromContentValues);
	}

	/**
	 * Stored publications absent from persistedPublications and accepted by isPublicationAllowed
	 * have their allowed issues deleted; only those left with no stored issues then lose their
	 * subscriptions, properties, row and toc settings. A publication still holding an issue that
	 * isIssueAllowed rejects therefore stays. Each deletion is logged.
	 */
	protected void deleteRemovedPublications(SupportSQLiteDatabase database, Set<String> persistedPublications,
	                                       final SynchronizationResult synchronizationResult) {
		queryMapped(
				() -> database.query(buildSelectAll("publications")),
				Publication::fromContentValues)
				.filter(publication -> !persistedPublications.contains(publication.getId()))
				.filter(this::isPublicationAllowed)
				.flatMap(
						publication -> deleteStaleIssues(database, synchronizationResult, publication)
				)
				.filter(publicationListPair -> publicationListPair.first.isEmpty())
				.map(publicationListPair -> publicationListPair.second)
				.flatMap(publication -> deletePublicationData(database, publication))
				.blockingSubscribe(publication -> logger.debug("Deleted publication {}", publication), SneakyConsumer.INSTANCE);
	}

	private ObservableSource<Publication> deletePublicationData(SupportSQLiteDatabase database,
	                                                            Publication publication) throws Exception {
		final String publicationId = publication.getId();
		// concat runs the steps in order: for each subscription its properties and then its row,
		// then the publication's properties, row and toc settings. Counts are summed and dropped;
		// the three fixed deletes always emit, so the publication is emitted once.
		return Observable.concat(
				querySubscriptions(database, publicationId)
						.flatMap(subscription -> deleteRowsAsync(database, "properties",
								buildWhereEquals("subscription_id"),
								subscription.getId()).flatMap(dummyInt -> Observable.just(subscription)))
						.flatMap(subscription -> deleteSubscriptionData(database, subscription)),
				deleteRowsAsync(database, "properties", buildWhereEquals("publication_id"),
						publicationId),
				deleteRowsAsync(database, "publications", buildWhereEquals("id"),
						publicationId),
				deleteRowsAsync(database, "toc_settings",
						buildWhereEquals("publication_id"), publicationId)
		)
		                 .reduce((previous, current) -> previous + current)
		                 .flatMapObservable(t -> Observable.just(publication));
	}

	private ObservableSource<Integer> deleteSubscriptionData(SupportSQLiteDatabase database,
	                                                         PublicationSubscription subscription) throws Exception {
		return deleteSubscriptionRows(database, subscription);
	}

	private Observable<Integer> deleteSubscriptionRows(SupportSQLiteDatabase database,
	                                                   PublicationSubscription subscription) {
		return deleteRowsAsync(database, "subscriptions", buildWhereEquals("id"),
		                       subscription.getId());
	}

	private Observable<Issue> queryIssues(SupportSQLiteDatabase database, String publicationId) {
		return queryMapped(
				() -> database.query(buildSelectWhere("issues", "publication_id"),
				                                   toArgsArray(publicationId)),
								Issue::fromContentValues);
	}

	/**
	 * Categories are rebuilt from scratch: all category rows and every property with a category id
	 * are deleted, then the tree is written breadth-first from a work queue. Example: roots A and
	 * B with A1 under A insert A, B, then A1. An empty list leaves both tables without category
	 * data.
	 */
	private void persistCategories(final SynchronizationResult synchronizationResult,
	                               final SupportSQLiteDatabase database, final ContentValues contentValues,
	                               final List<Category> categories) {
		deleteRows(database, "categories", null);
		deleteRows(database, "properties", "category_id IS NOT NULL");
		final List<Category> categoryQueue = new ArrayList<>(categories);
		while (!categoryQueue.isEmpty()) {
			// Taking from the front makes the walk breadth-first, so a parent row is always
			// inserted before its children.
			final Category category = categoryQueue.remove(0);
			category.toContentValues(contentValues);
			insertRow(database, "categories", contentValues);
			final List<Category> categoryChildren = category.getChildren();
			for (int i = 0, size = categoryChildren.size(); i < size; i++) {
				final Category child = categoryChildren.get(i);
				// Set before the child is queued, so the child carries its parent's id by the time
				// it is inserted.
				child.setParentId(category.getId());
				categoryQueue.add(child);
			}
			final List<Property> categoryProperties = category.getProperties();
			// The old category properties were deleted with the categories above.
			for (int i = 0, size = categoryProperties.size(); i < size; i++) {
				final Property property = categoryProperties.get(i);
				property.setCategoryId(category.getId());
				property.toContentValues(contentValues);
				insertRow(database, "properties", contentValues);
			}
		}
	}

	private Observable<Integer> deletePreviewIssueContentBundle(SupportSQLiteDatabase database,
	                                                            PaidIssue previewIssue) {
		return deleteRowsAsync(database, "content_bundles", buildWhereEquals("preview_issue_id"),
		                       previewIssue.getId());
	}

	private Observable<Integer> deletePreviewIssueAssets(SupportSQLiteDatabase database, PaidIssue previewIssue) {
		return deleteRowsAsync(database, "assets", buildWhereEquals("preview_issue_id"), previewIssue.getId());
	}

	private Observable<Integer> deletePreviewIssueRow(SupportSQLiteDatabase database, PaidIssue previewIssue) {
		return deleteRowsAsync(database, "preview_issues", buildWhereEquals("id"), previewIssue.getId());
	}

	/**
	 * Collects items removed from the database during one full sync, in removal order: stale
	 * issues, their previews, replaced previews and dropped promo content. Two results are equal
	 * when their lists hold equal items in the same order.
	 */
	public static class SynchronizationResult {

		private final List<KioskIssue> deletedIssues = new ArrayList<>();

		public void addDeletedIssue(KioskIssue issue) {
			deletedIssues.add(issue);
		}

		/**
		 * Read-only view over the live list, so later additions show through it.
		 */
		public List<KioskIssue> getDeletedIssues() {
			return Collections.unmodifiableList(deletedIssues);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			final SynchronizationResult that = (SynchronizationResult) obj;
			return deletedIssues.equals(that.deletedIssues);

		}

		@Override
		public int hashCode() {
			return deletedIssues.hashCode();
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH,
			                     "SynchronizationResult{" + "mDeletedIssues=%s" + '}',
			                     deletedIssues);
		}
	}

	/**
	 * Deletes a preview's bundles, then assets, then its row, sums the counts starting from 0,
	 * reports the preview as deleted and emits the sum. Example: 2 bundles, 1 asset and 1 row emit
	 * 4. The report happens on subscription, so it fires once per run of this stream.
	 */
	private ObservableSource<Integer> deletePreviewIssueContents(
			final SupportSQLiteDatabase database, final SynchronizationResult synchronizationResult,
			final PaidIssue previewIssue)
			throws Exception {
		return Observable.concat(deletePreviewIssueContentBundle(database, previewIssue),
		                         deletePreviewIssueAssets(database, previewIssue),
		                         deletePreviewIssueRow(database, previewIssue))
		        .reduce(0, (previous, current) -> previous + current)
		        .zipWith(Single.just(previewIssue), Pair::create)
		        .flatMapObservable(deletedRowsAndPreview -> {
			        synchronizationResult.addDeletedIssue(deletedRowsAndPreview.second);
			        return Observable.just(deletedRowsAndPreview.first);
		        });
	}

	/**
	 * Deletes only the preview row and re-emits the preview so the subscriber can delete its
	 * bundles and assets and record it.
	 */
	private ObservableSource<PaidIssue> deleteStoredPreviewIssueRow(SupportSQLiteDatabase database,
	                                                                PaidIssue previewIssue) throws Exception {
		return deletePreviewIssueRow(database, previewIssue).flatMap(dummy -> Observable.just(previewIssue));
	}

	/**
	 * Always throws: wraps any throwable, checked or not, in a RuntimeException so it can leave a
	 * consumer; RethrowingErrorConsumer calls it.
	 */
	static void rethrowError(Throwable throwable) throws Exception {
		throw new RuntimeException(throwable);
	}


}
