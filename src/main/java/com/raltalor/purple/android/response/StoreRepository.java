package com.raltalor.purple.android.response;

import com.google.common.base.Optional;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.kiosk.purple.ListPostProcessor;
import com.raltalor.purple.android.kiosk.purple.database.CatalogRepository;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Category;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Observable;

/**
 * The kiosk's catalog as its screens read it: from the catalog database, read again each time the
 * kiosk manager stores a new kiosk.
 */
public class StoreRepository {

    private final CatalogRepository catalogRepository;

    private final KioskManagerImpl kioskManager;

    public StoreRepository(CatalogRepository catalogRepository, KioskManagerImpl kioskManager) {
        this.catalogRepository = catalogRepository;
        this.kioskManager = kioskManager;
    }

    /**
     * startWith gives one emission at subscription, so subscribers get the current catalog without
     * waiting for a kiosk update. switchMapSingle drops a load still running when a newer update
     * arrives, so an older catalog is never emitted after a newer one.
     */
    private Observable<Kiosk> catalog() {
        return kioskManager.observeKioskUpdates()
                .startWith(kotlin.Unit.INSTANCE)
                .switchMapSingle(update -> catalogRepository.getCatalog());
    }

    /** The publications with their issues, now and after each kiosk update. */
    @SuppressWarnings("unchecked")
    public Observable<List<Publication>> getPublications() {
        // The processor's result is not typed as a list of publications, hence the unchecked cast.
        return catalog().map(Kiosk::getPublications).map(ListPostProcessor.INSTANCE)
                .map(publications -> (List<Publication>) publications);
    }

    /** The categories, now and after each kiosk update. */
    public Observable<List<Category>> getCategories() {
        return catalog().map(Kiosk::getCategories);
    }

    /** The issues of the publication (none for an unknown one), now and after each kiosk update. */
    public Observable<List<Issue>> getIssues(String publicationId) {
        // Built on getPublications, so the issues come from the post-processed list and are
        // emitted again on each update. The first publication with the id wins.
        return getPublications().map(publications -> {
            for (Publication publication : publications) {
                // equals(null) is false, so a null publicationId matches no publication and gives
                // the empty list.
                if (publication.getId().equals(publicationId)) {
                    return publication.getIssues();
                }
            }
            return Collections.<Issue>emptyList();
        });
    }

    /** The subscriptions of all publications, now and after each kiosk update. */
    public Observable<List<PublicationSubscription>> getSubscriptions() {
        // Subscriptions are concatenated in publication order, into a new list for each emission.
        return getPublications().map(publications -> {
            final List<PublicationSubscription> subscriptions = new ArrayList<>();
            for (Publication publication : publications) {
                subscriptions.addAll(publication.getSubscriptions());
            }
            return subscriptions;
        });
    }

    /** The promo content, if the kiosk has one, now and after each kiosk update. */
    public Observable<Optional<PromoContent>> getPromoContent() {
        // A kiosk without promo content emits an absent Optional, because an RxJava stream cannot
        // carry null.
        return catalog().map(kiosk -> Optional.fromNullable(kiosk.getPromoContent()));
    }

    /**
     * Reads the catalog once, without following kiosk updates or applying ListPostProcessor;
     * completes empty when no publication has the id.
     */
    public Maybe<Publication> getPublicationById(String publicationId) {
        return catalogRepository.getCatalog().flatMapMaybe(kiosk -> {
            for (Publication publication : kiosk.getPublications()) {
                if (publication.getId().equals(publicationId)) {
                    return Maybe.just(publication);
                }
            }
            return Maybe.empty();
        });
    }

    /**
     * A one-time lookup over every publication's issues; completes empty when no issue has the id.
     */
    public Maybe<Issue> getIssueById(String issueId) {
        return catalogRepository.getCatalog().flatMapMaybe(kiosk -> findIssue(kiosk, issueId, false));
    }

    /**
     * As getIssueById, matched against each issue's alias.
     */
    public Maybe<Issue> getIssueByAlias(String alias) {
        return catalogRepository.getCatalog().flatMapMaybe(kiosk -> findIssue(kiosk, alias, true));
    }

    /**
     * Returns the first match in publication order, then issue order, so a duplicated id or alias
     * resolves to the earliest. The key is the receiver of equals, so an issue with a null alias
     * never matches and the key must not be null.
     */
    private static Maybe<Issue> findIssue(Kiosk kiosk, String key, boolean byAlias) {
        for (Publication publication : kiosk.getPublications()) {
            for (Issue issue : publication.getIssues()) {
                if (key.equals(byAlias ? issue.getAlias() : issue.getId())) {
                    return Maybe.just(issue);
                }
            }
        }
        return Maybe.empty();
    }
}
