package com.raltalor.purple.android.kiosk.purple.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.common.base.Optional;
import com.raltalor.purple.android.catalog.db.KioskDatabase;
import com.raltalor.purple.android.kiosk.purple.ArticleBundleFactory;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Category;
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.IssueAsset;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;
import com.raltalor.purple.android.kiosk.purple.model.catalog.TocSettings;
import com.raltalor.purple.android.storage.db.Database;
import com.raltalor.purple.android.util.thread.PooledThreadFactory;
import com.raltalor.purple.android.util.thread.SingleThreadFactory;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementation of the {@link Database} interface for {@link KioskDatabase}.
 */
public class CatalogRepository implements Database {

    /**
     * Owned for the repository's lifetime; every read and transaction goes through the open helper
     * of this instance.
     */
    private final KioskDatabase database;

    /**
     * Backed by a fixed pool of two threads, so at most two catalog queries run concurrently;
     * further subscriptions queue on the executor.
     */
    private final Scheduler readScheduler;

    /**
     * Backed by a single thread, so functions passed to executeAsync run strictly one after
     * another in subscription order.
     */
    private final Scheduler singleReadScheduler;


    public CatalogRepository(final KioskDatabase database) {
        this.database = database;

        // The executors are never shut down here; their threads live as long as the pool keeps
        // them.
        final ExecutorService readExecutorService =
            Executors.newFixedThreadPool(2, new PooledThreadFactory("KioskDatabaseReadThread"));
        this.readScheduler =
            Schedulers.from(readExecutorService);

        final Executor singleReadExecutorService =
            Executors.newSingleThreadExecutor(new SingleThreadFactory("KioskDatabaseReadThread"));
        this.singleReadScheduler =
            Schedulers.from(singleReadExecutorService);
    }

    /**
     * The table name is formatted into the SQL text rather than bound, so callers must pass only
     * fixed table names.
     */
    private static String selectAllQuery(final String what) {
        return String.format("SELECT * FROM %s", what);
    }

    /**
     * Only the value is bound as "?"; table and column names are inserted verbatim. Example:
     * ("issues", "id") gives "SELECT * FROM issues WHERE id = ?".
     */
    private static String selectWhereQuery(final String what, final String where) {
        return String.format("SELECT * FROM %s WHERE %s = ?", what, where);
    }

    /**
     * Executes the given function in a transaction on the {@link SupportSQLiteDatabase} and emits the value.
     *
     * @param function The function to execute on the {@link SupportSQLiteDatabase}.
     * @param <T>      The return type of the function.
     * @return An {@link Observable} emitting either the computed value or an error, if the operation failed.
     */
    @Override
    public <T> Observable<T> executeAsync(final Function<SupportSQLiteDatabase, T> function) {
        // Deferred so the function runs per subscription on the single-thread scheduler, not at
        // call time on the caller's thread.
        return Observable.defer(() -> executeOnDatabaseAsync(function))
            .subscribeOn(singleReadScheduler);
    }

    /**
     * Returns a {@link Single} which contains the {@link Kiosk} catalog with its
     * {@link Publication Publications}, {@link Category Categories} and optional {@link PromoContent}.
     *
     * @return A {@link Single} containing the catalog.
     */
    @Override
    public Single<Kiosk> getCatalog() {
        // Deferred so the publication, promo and category queries are only built when subscribed;
        // the result then passes through ArticleBundleFactory.setForeignKeyRelations.
        return Single.defer(this::buildCatalog)
            .subscribeOn(readScheduler)
            .doOnSuccess(ArticleBundleFactory::setForeignKeyRelations);
    }

    /**
     * Returns a {@link Single} which contains the (possibly empty) {@link List} of
     * top-level {@link Category Categories} in the catalog, with their sub categories attached.
     *
     * @return The possibly empty {@link List} of {@link Category Categories}
     */
    public Single<List<Category>> getCategories() {
        // Load all categories in the database together with their properties.
        final Single<List<Category>> categories = database.categoryDao()
            .getAll()
            .flattenAsObservable((Function<List<Category>, List<Category>>) ListUnwrapper.INSTANCE)
            .concatMap(this::loadCategoryProperties)
            .toList();

        // Converting the "All" categories into a "Root" categories list
        // by only keeping the ones that are top-level, the others are attached to their parent.
        return categories.map(categoryList -> {
            // Index by id so each child finds its parent in one lookup regardless of row order;
            // with duplicate ids only one entry per id is kept in the index.
            final Map<String, Category> index = kotlin.collections.CollectionsKt.associateBy(categoryList, Category::getId);
            // Sized for the worst case where every category is top-level.
            final List<Category> root = new ArrayList<>(categoryList.size());
            for (final Category category : categoryList) {
                final String parentId = category.getParentId();

                // Both null and "" parent ids count as top-level.
                if (TextUtils.isEmpty(parentId)) {
                    root.add(category);
                } else {
                    // A child whose parent id matches no loaded category is dropped: it is neither
                    // a root nor attached anywhere.
                    final Category parentCategory = index.get(parentId);
                    if (parentCategory != null) {
                        parentCategory.getChildren().add(category);
                    }
                }
            }
            return root;
        });
    }

    /**
     * @see Database#getIssue(String)
     */
    @Override
    public Maybe<Issue> getIssue(final String id) {
        // firstElement keeps only the first matching row, so the Maybe is empty when the id is
        // unknown.
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("issues", "id");
            final Object[] args = {id};
            return database.query(query, toArgs(args));
        }, Issue::fromContentValues)
            .flatMap(this::loadIssueDetails)
            .firstElement();
    }

    /**
     * @see Database#getPreviewIssue(String)
     */
    @Override
    public Maybe<PaidIssue> getPreviewIssue(final String id) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("preview_issues", "id");
            final Object[] args = {id};
            return database.query(query, toArgs(args));
        }, PaidIssue::fromContentValues)
            .flatMap(this::loadPreviewIssueDetails)
            .firstElement();
    }

    /**
     * Returns an {@link Observable} which emits the {@link Issue Issues} of the {@link Publication}.
     *
     * @return The possibly empty stream of {@link Issue}
     */
    public Observable<Issue> getIssuesByPublication(final Publication publication) {
        // Each issue row fans out into several detail queries through loadIssueDetails; flatMap
        // does not keep the row order of the issues table.
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("issues", "publication_id");
            final Object[] args = {publication.getId()};
            return database.query(query, toArgs(args));
        }, Issue::fromContentValues)
            .flatMap(this::loadIssueDetails);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Asset Assets} of the {@link Issue}.
     *
     * @return The possibly empty stream of {@link Asset Assets}
     */
    public Observable<Asset> getAssetsByIssue(final Issue issue) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("assets", "issue_id");
            final Object[] args = {issue.getId()};
            return database.query(query, toArgs(args));
        }, Asset::fromContentValues);
    }

    /**
     * Returns an {@link Observable} which emits the {@link ContentBundle ContentBundles}
     * of the {@link Issue}.
     *
     * @return The possibly empty stream of {@link ContentBundle ContentBundles}
     */
    public Observable<ContentBundle> getContentBundlesByIssue(final Issue issue) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("content_bundles", "issue_id");
            final Object[] args = {issue.getId()};
            return database.query(query, toArgs(args));
        }, ContentBundle::fromContentValues);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Asset Assets} of the {@link PaidIssue}.
     *
     * @return The possibly empty stream of {@link Asset Assets}
     */
    public Observable<Asset> getAssetsByPreviewIssue(final PaidIssue paidIssue) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("assets", "preview_issue_id");
            final Object[] args = {paidIssue.getId()};
            return database.query(query, toArgs(args));
        }, Asset::fromContentValues);
    }

    /**
     * Returns a {@link Maybe} with the optional {@link PaidIssue} for the issue.
     * <p>
     * If the issue has a preview issue, the {@link Maybe} will contain the {@link PaidIssue}, otherwise it will be
     * empty.
     *
     * @param issueId The ID of the issue the PreviewIssue references.
     * @return A {@link Maybe} with the optional previewIssue
     */
    public Maybe<PaidIssue> getPreviewIssueByIssueId(final String issueId) {
        // Only the first preview issue referencing the issue is used; any further rows are
        // ignored.
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("preview_issues", "issue_id");
            final Object[] args = {issueId};
            return database.query(query, toArgs(args));
        }, PaidIssue::fromContentValues)
            .flatMap(this::loadPreviewIssueDetails)
            .firstElement();
    }

    /**
     * Returns an {@link Observable} which emits the {@link ContentBundle ContentBundles}
     * of the {@link PaidIssue}.
     *
     * @return The possibly empty stream of {@link ContentBundle ContentBundles}
     */
    public Observable<ContentBundle> getContentBundlesByPreviewIssue(final PaidIssue paidIssue) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("content_bundles", "preview_issue_id");
            final Object[] args = {paidIssue.getId()};
            return database.query(query, toArgs(args));
        }, ContentBundle::fromContentValues);
    }

    /**
     * Returns an {@link Observable} which emits the
     * {@link PublicationSubscription Subscriptions} of the {@link Publication}.
     *
     * @return The possibly empty stream of {@link PublicationSubscription Subscriptions}.
     */
    public Observable<PublicationSubscription> getSubscriptions(final Publication publication) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("subscriptions", "publication_id");
            final Object[] args = {publication.getId()};
            return database.query(query, toArgs(args));
        }, PublicationSubscription::fromContentValues)
            .flatMap(this::loadSubscriptionProperties);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Publication Publications}
     * marked as channel.
     *
     * @return The possibly empty stream of channel {@link Publication Publications}.
     */
    public Observable<Publication> getChannelPublications() {
        return queryCursorAsync(database -> {
            // A publication with more than one matching "channel" = "true" property row is emitted
            // once per matching row.
            final String query = "SELECT p.*\n" +
                "FROM publications AS p INNER JOIN properties AS prop ON p.id = prop.publication_id\n" +
                "WHERE prop.name = 'channel' AND prop.value = 'true'";
            return database.query(query);
        }, Publication::fromContentValues)
            .flatMap(this::loadPublicationDetails);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Publication Publications}
     * not marked as channel, ordered by their sort index.
     *
     * @return The possibly empty stream of non-channel {@link Publication Publications}.
     */
    public Observable<Publication> getNonChannelPublications() {
        // Complement of getChannelPublications: any publication lacking a "channel" property equal
        // to the string 'true' lands here, including ones with other values.
        return queryCursorAsync(database -> {
            final String query = "SELECT p.*\n" +
                "FROM publications AS p\n" +
                "WHERE p.id NOT IN (\n" +
                "  SELECT prop.publication_id\n" +
                "  FROM properties AS prop\n" +
                "  WHERE prop.name = 'channel' AND prop.value = 'true'\n" +
                ")\n" +
                "ORDER BY sort_index";
            return database.query(query);
        }, Publication::fromContentValues).flatMap(this::loadPublicationDetails);
    }

    /**
     * Returns an {@link Observable} which emits the thumbnails ({@link IssueAsset})
     * of the {@link Issue}.
     *
     * @return The possibly empty stream of {@link IssueAsset Thumbnails}
     */
    public Observable<IssueAsset> getThumbnailsByIssue(final Issue issue) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("thumbnails", "issue_id");
            final Object[] args = {issue.getId()};
            return database.query(query, toArgs(args));
        }, IssueAsset::fromContentValues);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Property Properties}.
     *
     * @param publication The {@link Publication} to get the {@link Property Properties} for.
     * @return The possibly empty stream of {@link Property Properties}.
     */
    public Observable<Property> getPropertiesByPublication(final Publication publication) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("properties", "publication_id");
            final Object[] args = {publication.getId()};
            return database.query(query, toArgs(args));
        }, Property::fromContentValues);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Property Properties}.
     *
     * @param subscription The {@link PublicationSubscription} to get the {@link Property Properties} for.
     * @return The possibly empty stream of {@link Property Properties}.
     */
    public Observable<Property> getPropertiesBySubscription(final PublicationSubscription subscription) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("properties", "subscription_id");
            final Object[] args = {subscription.getId()};
            return database.query(query, toArgs(args));
        }, Property::fromContentValues);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Property Properties}.
     *
     * @param category The {@link Category} to get the {@link Property Properties} for.
     * @return The possibly empty stream of {@link Property Properties}.
     */
    public Observable<Property> getPropertiesByCategory(final Category category) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("properties", "category_id");
            final Object[] args = {category.getId()};
            return database.query(query, toArgs(args));
        }, Property::fromContentValues);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Property Properties}.
     *
     * @param issue The {@link Issue} to get the {@link Property Properties} for.
     * @return The possibly empty stream of {@link Property Properties}.
     */
    public Observable<Property> getPropertiesByIssue(final Issue issue) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("properties", "issue_id");
            final Object[] args = {issue.getId()};
            return database.query(query, toArgs(args));
        }, Property::fromContentValues);
    }

    /**
     * Returns a {@link Single} which contains the {@link TocSettings} of the {@link Publication}
     * or a new TocSettings instance for the publication, if there is no entry in the database.
     *
     * @param publication The {@link Publication} to get the {@link TocSettings} for.
     * @return The {@link TocSettings}
     */
    public Single<TocSettings> getTocSettings(final Publication publication) {
        // Falls back to a fresh TocSettings when no row exists; more than one row makes single
        // fail with an error.
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("toc_settings", "publication_id");
            final Object[] args = {publication.getId()};
            return database.query(query, toArgs(args));
        }, TocSettings::fromContentValues)
            .single(new TocSettings(publication.getId()));
    }

    /**
     * Builds the {@link Kiosk} from the publications, the optional promo content and the categories.
     *
     * @return A {@link SingleSource} containing the catalog.
     */
    private SingleSource<Kiosk> buildCatalog() throws Exception {
        // Non-channel publications are merged before channel ones, but merge and the flatMap
        // inside each source do not guarantee that order in the resulting list.
        final Single<List<Publication>> publications =
            Observable.merge(getNonChannelPublications(), getChannelPublications())
                .toList();

        final Single<Optional<PromoContent>> promoContent = getPromoContents();
        final Single<List<Category>> categories = getCategories();

        // zip waits for all three sources; an error in any of them fails the whole catalog. An
        // absent promo content becomes null via orNull().
        return Single.zip(publications, promoContent, categories,
            (publicationList, promoContentOptional, categoryList) ->
                new Kiosk(publicationList, categoryList, promoContentOptional.orNull())
        );
    }

    /**
     * Returns a {@link Single} which contains the optional {@link PromoContent}, if any.
     *
     * @return A {@link Single} which contains the {@link PromoContent} wrapped in an {@link Optional}.
     */
    @Override
    public Single<Optional<PromoContent>> getPromoContents() {
        // Only one promo content is supported: more than one row makes single fail, zero rows
        // yield Optional.absent().
        return queryCursorAsync(database -> {
            final String query = selectAllQuery("promo_contents");
            return database.query(query);
        }, PromoContent::fromContentValues)
            .map(Optional::of)
            .single(Optional.absent())
            .flatMap(this::loadPromoContentDetails);
    }

    /**
     * Returns an {@link Observable} which emits the {@link ContentBundle ContentBundles}
     * of the {@link PromoContent}.
     *
     * @return The possibly empty stream of {@link ContentBundle ContentBundles}
     */
    public Observable<ContentBundle> getContentBundlesByPromoContent(final PromoContent promoContent) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("content_bundles", "promo_content_id");
            final Object[] args = {promoContent.getId()};
            return database.query(query, toArgs(args));
        }, ContentBundle::fromContentValues);
    }

    /**
     * Returns an {@link Observable} which emits the {@link Asset Assets}
     * of the {@link PromoContent}.
     *
     * @return The possibly empty stream of {@link Asset Assets}
     */
    public Observable<Asset> getAssetsByPromoContent(final PromoContent promoContent) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("assets", "promo_content_id");
            final Object[] args = {promoContent.getId()};
            return database.query(query, toArgs(args));
        }, Asset::fromContentValues);
    }

    /**
     * @see #executeAsync(Function)
     */
    private ObservableSource executeOnDatabaseAsync(final Function<SupportSQLiteDatabase, ?> function) throws Exception {
        // fromCallable runs the function only on subscription and forwards any thrown exception as
        // onError.
        return Observable.fromCallable(() -> executeOnDatabase(function));
    }

    /**
     * @see #executeAsync(Function)
     */
    private Object executeOnDatabase(final Function<SupportSQLiteDatabase, ?> function) throws Exception {
        // Uses a different open-helper accessor than queryRows; the function runs inside
        // executeInTransaction.
        final SupportSQLiteDatabase writableDatabase = this.database.getOpenHelper().getWritableDatabase();
        return executeInTransaction(writableDatabase, function);
    }

    private List queryRowsSync(Function<SupportSQLiteDatabase, Cursor> query, Function<ContentValues, ?> ctor) throws Exception {
        return queryRows(query, ctor);
    }

    /**
     * Loads
     * - assets from asset table (promoContent_id = promoContent.id)
     * - contentBundles from contentBundle table (promoContent_id = promoContent.id)
     * and sets them to {@code promoContent}.
     * Returns the {@link PromoContent} as {@link Optional}.
     *
     * @param optionalPromoContent The {@link PromoContent} to load details for wrapped in {@link Optional}.
     * @return A {@link SingleSource} which contains the {@link PromoContent} wrapped in
     * an {@link Optional} (if {@code promoContent} is not {@code absent}).
     */
    private SingleSource loadPromoContentDetails(final Optional<PromoContent> optionalPromoContent) throws Exception {
        // When present, assets and content bundles are loaded in parallel and attached to the same
        // instance held in the Optional.
        if (optionalPromoContent.isPresent()) {
            final PromoContent promoContent = optionalPromoContent.get();

            final Single<List<Asset>> assetOp = getAssetsByPromoContent(promoContent).toList();
            final Single<List<ContentBundle>> contentBundleOp = getContentBundlesByPromoContent(promoContent).toList();

            return Single.zip(
                assetOp,
                contentBundleOp,
                new PromoContentCombiner(promoContent, optionalPromoContent)
            );
        } else {
            // Returning the absent Optional unchanged keeps the Single non-empty so the catalog
            // zip still completes.
            return Single.just(optionalPromoContent); // no promo content in database
        }
    }

    /**
     * Runs the query on a background thread and emits the rows mapped by {@code ctor} one by one.
     */
    private ObservableSource queryRowsAsync(Function<SupportSQLiteDatabase, Cursor> query, Function<ContentValues, ?> ctor) throws Exception {
        // All rows are read into a list first, then emitted one by one; the cursor is already
        // closed before the first emission.
        return Observable.fromCallable(() -> {
            return queryRowsSync(query, ctor);
        }).flatMap(Observable::fromIterable);
    }

    /**
     * Lazily runs the query on the read scheduler and emits the rows mapped by {@code ctor}.
     *
     * @param query The function returning the {@link Cursor} of the rows to read.
     * @param ctor  The function creating an item from a row.
     * @return An {@link Observable} which emits the items created from the returned rows.
     */
    private <T> Observable<T> queryCursorAsync(Function<SupportSQLiteDatabase, Cursor> query, Function<ContentValues, T> ctor) {
        // Deferred and subscribed on the read pool so every query runs off the caller's thread and
        // only when subscribed.
        return Observable.defer(() -> {
            return queryRowsAsync(query, ctor);
        }).subscribeOn(readScheduler);
    }

    private Observable<PublicationSubscription> loadSubscriptionProperties(
        final PublicationSubscription subscription) {
        // toList waits for all properties, so the subscription is emitted once, fully populated.
        return getPropertiesBySubscription(subscription).toList().toObservable()
            .flatMap(properties -> {
                subscription.getProperties().addAll(properties);
                return Observable.just(subscription);
            });
    }

    /**
     * Five queries run independently on the read pool; zip emits one populated publication once
     * each has produced its value.
     */
    private Observable<Publication> loadPublicationDetails(
        final Publication publication) {
        final Observable<List<Issue>> issueQuery = getIssuesByPublication(publication).toList().toObservable();
        final Observable<List<PublicationSubscription>> subscriptionOp = getSubscriptions(publication).toList().toObservable();
        final Observable<List<Property>> propertiesOp = getPropertiesByPublication(publication).toList().toObservable();
        final Observable<List<IssueAsset>> thumbnailOp = getThumbnailsByPublication(publication).toList().toObservable();
        // Always supplies a value, since getTocSettings falls back to a default instance.
        final Observable<TocSettings> tocSettingsOp = getTocSettings(publication).toObservable();

        return Observable.zip(
            issueQuery, subscriptionOp, propertiesOp, thumbnailOp, tocSettingsOp,
            new PublicationCombiner(publication)
        );
    }

    private Observable<Issue> loadIssueDetails(final Issue issue) {
        final Observable<List<Property>> propertiesOp = getPropertiesByIssue(issue).toList().toObservable();
        final Observable<List<IssueAsset>> thumbnailOp = getThumbnailsByIssue(issue).toList().toObservable();
        final Observable<List<ContentBundle>> contentBundleOp = getContentBundlesByIssue(issue).toList().toObservable();
        final Observable<List<Asset>> assetOp = getAssetsByIssue(issue).toList().toObservable();
        // A missing preview issue is mapped to Optional.absent() so zip still gets a fifth value
        // and does not complete empty.
        final Observable<Optional<PaidIssue>> previewIssueOp = getPreviewIssueByIssueId(issue.getId()).map(Optional::of).toSingle(Optional.absent()).toObservable();

        return Observable.zip(
            propertiesOp, thumbnailOp, contentBundleOp, assetOp, previewIssueOp,
            new IssueCombiner(issue)
        );
    }

    /**
     * Both lists are attached to the same PaidIssue instance by PreviewIssueCombiner.
     */
    private Observable<PaidIssue> loadPreviewIssueDetails(final PaidIssue paidIssue) {
        final Observable<List<ContentBundle>> contentBundleOp = getContentBundlesByPreviewIssue(paidIssue).toList().toObservable();
        final Observable<List<Asset>> assetOp = getAssetsByPreviewIssue(paidIssue).toList().toObservable();

        return Observable.zip(contentBundleOp, assetOp,
            new PreviewIssueCombiner(paidIssue)
        );
    }

    /**
     * Loads the categories with their properties.
     *
     * @param category The Category to load.
     * @return An {@link Observable} with the {@link Category}, containing the loaded list of properties.
     */
    private Observable<Category> loadCategoryProperties(final Category category) {
        // Properties are appended to the category's existing list; loading the same instance twice
        // would duplicate them.
        return getPropertiesByCategory(category)
            .toList()
            .toObservable()
            .flatMap(properties -> {
                category.getProperties().addAll(properties);
                return Observable.just(category);
            });
    }

    /**
     * Returns an {@link Observable} which emits the thumbnails ({@link IssueAsset})
     * of the {@link Publication}.
     *
     * @return The possibly empty stream of {@link IssueAsset Thumbnails}
     */
    public Observable<IssueAsset> getThumbnailsByPublication(final Publication publication) {
        return queryCursorAsync(database -> {
            final String query = selectWhereQuery("thumbnails", "publication_id");
            final Object[] args = {publication.getId()};
            return database.query(query, toArgs(args));
        }, IssueAsset::fromContentValues);
    }

    /**
     * Commits only when function returns normally; on an exception the transaction is still ended
     * in finally without being marked successful, so its changes roll back.
     */
    public <T> T executeInTransaction(final SupportSQLiteDatabase db, final Function<SupportSQLiteDatabase, T> function)
        throws Exception {
        db.beginTransaction();
        try {
            T t = function.apply(db);
            db.setTransactionSuccessful();
            return t;
        } finally {
            db.endTransaction();
        }
    }

    public <T> List<T> queryRows(Function<SupportSQLiteDatabase, Cursor> query, Function<ContentValues, T> ctor) throws Exception {
        // The whole read runs inside a transaction so all rows come from one consistent snapshot.
        final SupportSQLiteDatabase readableDatabase = this.database.getOpenHelper().getReadableDatabase();
        return executeInTransaction(readableDatabase, db -> {
            try (final Cursor cursor = query.apply(db)) {
                // getCount forces the cursor to count its rows up front; the count sizes the list
                // exactly.
                final List<T> list = new ArrayList<>(cursor.getCount());
                // One ContentValues is reused for every row, so ctor must copy what it needs and
                // not keep the instance.
                final ContentValues values = new ContentValues(cursor.getColumnCount());
                while (cursor.moveToNext()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    list.add(ctor.apply(values));
                }
                return list;
            }
        });
    }

    /**
     * Varargs helper that returns its arguments as the bind array for query.
     */
    private static Object[] toArgs(final Object ... args) {
        return args;
    }
}
