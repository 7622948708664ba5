package com.raltalor.purple.android.storage.db;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.common.base.Optional;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Kiosk;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PromoContent;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * The kiosk's catalog storage: reads of the catalog and its items, and work run in one
 * transaction.
 */
public interface Database {

    /** Runs the function in a transaction when subscribed and emits its result. */
    <T> Observable<T> executeAsync(Function<SupportSQLiteDatabase, T> function);

    /**
     * Emits the whole catalog once for each subscription.
     */
    Single<Kiosk> getCatalog();

    /**
     * Completes empty when no issue has the id.
     */
    Maybe<Issue> getIssue(String id);

    /**
     * Completes empty when there is no preview issue for the id.
     */
    Maybe<PaidIssue> getPreviewIssue(String id);

    /**
     * Absent when there is no promo content, because a Single cannot emit null.
     */
    Single<Optional<PromoContent>> getPromoContents();
}
