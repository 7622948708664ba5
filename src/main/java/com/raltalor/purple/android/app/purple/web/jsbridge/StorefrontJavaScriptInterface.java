/*
 * Bridges a WebView storefront page to the app's store, purchase and download code through methods
 * the page can call from JavaScript. Most methods take a callback id, do their work on the io
 * scheduler, turn the result into JSON text and answer on the main thread through resolvePromise
 * or rejectPromise from the base class. Read failures mostly turn into an empty array or the
 * string "null" instead of a rejection. Two listener channels push events instead of answering:
 * hasIssueStateListeners feeds this object's download callbacks through issueStateSubject into
 * "storefront.issueState" events, and hasKioskUpdateListeners merges login and sync changes into
 * "storefront.update" events. Each channel has its own CompositeDisposable and boolean flag, and
 * onPause and onDestroy reset them.
 */
package com.raltalor.purple.android.app.purple.web.jsbridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.util.Pair;

import com.raltalor.purple.android.app.purple.web.BaseJavascriptInterface;
import com.raltalor.purple.android.app.purple.web.ErrorMapper;
import com.raltalor.purple.android.app.purple.web.IssueStateEvent;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.response.StoreRepository;
import com.raltalor.purple.android.issues.DownloadProgressListener;
import com.raltalor.purple.android.issues.IssueContentManager;
import com.raltalor.purple.android.issues.IssueDownloadProgressListener;
import com.raltalor.purple.android.issues.IssueState;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskSession;
import com.raltalor.purple.android.storage.db.Database;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.kiosk.purple.CleanupWarningDialog;
import com.raltalor.purple.android.kiosk.purple.KioskSyncState;
import com.raltalor.purple.android.kiosk.purple.ErrorType;
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice;
import com.raltalor.purple.android.kiosk.purple.model.IssueFinder;
import com.raltalor.purple.android.kiosk.purple.model.IssueIdentifier;
import com.raltalor.purple.android.kiosk.purple.model.JsonUtils;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Category;
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;
import com.raltalor.purple.android.kiosk.purple.model.issue.PaidIssue;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.catalog.PublicationSubscription;

import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.Single;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import kotlin.collections.CollectionsKt;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both listener interfaces so it can register itself with IssueContentManager. Both
 * callbacks only push events into issueStateSubject.
 */
public class StorefrontJavaScriptInterface extends BaseJavascriptInterface implements DownloadProgressListener, IssueDownloadProgressListener {

    private static final Logger logger = LoggerFactory.getLogger(StorefrontJavaScriptInterface.class);

    /**
     * Kept in a field because updateStorefront posts its offline and unknown-error rejections onto
     * the WebView's thread through it.
     */
    private final WebView webView;

    private final KioskContext kioskContext;

    private final KioskManagerImpl kioskManager;

    /**
     * Used to filter which issues are visible, to load product prices and to decide the PURCHASED
     * or NONE state of subscriptions.
     */
    private final KioskPurchasesManager purchaseStore;

    private final IssueContentManager issueContentManager;

    private final ConnectivityMonitor connectivityMonitor;

    private final EntitlementManager entitlementManager;

    private final StoreRepository storeRepository;

    /**
     * Used only by the live issue-state listener to look up the issue behind an event; the query
     * methods use storeRepository instead.
     */
    private final Database catalogRepository;

    /**
     * Holds the merged login and sync stream from hasKioskUpdateListeners. onPause, onDestroy and
     * a false from the page clear it.
     */
    private final CompositeDisposable kioskSubscriptions = new CompositeDisposable();

    /**
     * Holds the one subscription to issueStateSubject made by hasIssueStateListeners.
     */
    private final CompositeDisposable issueSubscriptions = new CompositeDisposable();

    /**
     * A PublishSubject does not replay, so events sent before hasIssueStateListeners(true)
     * subscribes are lost and never reach the page.
     */
    private final PublishSubject<IssueStateEvent> issueStateSubject = PublishSubject.create();

    /**
     * Mirrors the last value the page passed to hasKioskUpdateListeners, so a repeated true does
     * not subscribe a second time.
     */
    private boolean kioskListening;

    private boolean issueListening;


    /**
     * Only some methods check kioskManager, connectivityMonitor or issueContentManager for null;
     * the other methods use every collaborator directly.
     */
    public StorefrontJavaScriptInterface(WebView webView, KioskContext kioskContext, KioskManagerImpl kioskManager, KioskPurchasesManager purchaseStore, IssueContentManager issueContentManager, ConnectivityMonitor connectivityMonitor, EntitlementManager entitlementManager, StoreRepository storeRepository, Database catalogRepository) {
        super(webView);
        this.webView = webView;
        this.kioskContext = kioskContext;
        this.kioskManager = kioskManager;
        this.purchaseStore = purchaseStore;
        this.issueContentManager = issueContentManager;
        this.connectivityMonitor = connectivityMonitor;
        this.entitlementManager = entitlementManager;
        this.storeRepository = storeRepository;
        this.catalogRepository = catalogRepository;
    }

    /**
     * Disposes the kiosk subscriptions and clears their flag, so the next true from the page
     * subscribes again. issueSubscriptions and the issue state listeners are not released here, so
     * their flag stays and a repeated true does not subscribe twice.
     */
    @Override
    public void onPause() {
        super.onPause();
        kioskSubscriptions.clear();
        kioskListening = false;
    }

    /**
     * Unregisters the issue state and download progress listeners and drops the issue and kiosk
     * subscriptions.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listeners are only registered while issueListening is true, but they are removed
        // here in every case.
        if (issueContentManager != null) {
            issueContentManager.removeIssueStateListener(this);
            issueContentManager.removeIssueDownloadProgressListener(this);
        }

        // Both containers are cleared and both flags reset, so a later true from the page would
        // subscribe again from scratch.
        issueSubscriptions.clear();
        kioskSubscriptions.clear();
        kioskListening = false;
        issueListening = false;
    }

    @JavascriptInterface
    public void getPublications(final String callbackId) {
        logger.debug("getPublications[callbackId={}]", callbackId);

        // first(emptyList) takes the repository's first emitted list and completes, so an empty
        // stream still resolves as "[]". Any upstream error also becomes an empty array, so the
        // page gets [] rather than a rejection.
        storeRepository.getPublications()
                       .first(Collections.emptyList())
                       .map(list -> CollectionsKt.map(list, Publication::toJson))
                       .map(JSONArray::new)
                       .onErrorResumeNext(t -> {
                           logger.warn("Error getting publications: {}", t.getMessage(), t);
                           return Single.just(new JSONArray());
                       })
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(publications -> resolvePublications(callbackId, publications), t -> rejectPublications(callbackId, t));
    }

    private void resolvePublications(String callbackId, JSONArray publicationArray) throws Exception {
        resolvePromise(callbackId, publicationArray.toString());
    }

    private void rejectPublications(String callbackId, Throwable t) throws Exception {
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(t)));
    }

    @JavascriptInterface
    public void getCategories(String callbackId) {
        logger.debug("getCategories[callbackId={}]", callbackId);

        // Same pipeline as getPublications: first list or empty, each Category to JSON, and errors
        // turned into "[]".
        storeRepository.getCategories()
                       .first(Collections.emptyList())
                       .map(list -> CollectionsKt.map(list, Category::toJson))
                       .map(JSONArray::new)
                       .onErrorResumeNext(t -> {
                           logger.warn("Error getting categories: {}", t.getMessage(), t);
                           return Single.just(new JSONArray());
                       })
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(categories -> resolveCategories(callbackId, categories), t -> rejectCategories(callbackId, t));
    }

    private void resolveCategories(String callbackId, JSONArray categoryArray) throws Exception {
        resolvePromise(callbackId, categoryArray.toString());
    }

    private void rejectCategories(String callbackId, Throwable t) throws Exception {
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(t)));
    }

    @JavascriptInterface
    public void getIssues(String callbackId, String publicationId) {
        logger.debug("getIssues[publicationId={}, callbackId={}]", publicationId, callbackId);

        // The list is flattened so each issue can be checked with purchaseStore.isItemVisible
        // before it is serialized. For example, five issues with two hidden resolve as an array of
        // three. toList gathers the survivors back into one list.
        storeRepository.getIssues(publicationId)
                       .first(Collections.emptyList())
                       .flattenAsFlowable(list -> list)
                       .filter(purchaseStore::isItemVisible)
                       .map(Issue::toJson)
                       .toList()
                       .map(JSONArray::new)
                       .onErrorResumeNext(t -> {
                           logger.warn("Error getting issues: {}", t.getMessage(), t);
                           return Single.just(new JSONArray());
                       })
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(issues -> resolveIssues(callbackId, issues), t -> rejectIssues(callbackId, t));
    }

    private void resolveIssues(String callbackId, JSONArray issueArray) throws Exception {
        resolvePromise(callbackId, issueArray.toString());
    }

    private void rejectIssues(String callbackId, Throwable t) throws Exception {
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(t)));
    }

    /**
     * Resolves with the issue JSON, or with the string "null" if the id is not found, the entry is
     * not an Issue or a PaidIssue, or the lookup fails. The page therefore always gets a value
     * and is not rejected for a missing issue.
     */
    @JavascriptInterface
    public void getIssueById(String callbackId, String issueId) {
        // loadKiosk supplies the publications, and IssueFinder searches them for the requested id.
        kioskManager.loadKiosk()
                .flatMapMaybe(publications -> {
                    KioskIssue issue = IssueFinder.findIssue(publications, issueId);
                    // A PaidIssue is unwrapped to its inner issue so that both kinds are
                    // serialized as Issue.
                    if (issue instanceof PaidIssue) {
                        return Maybe.just(((PaidIssue) issue).getIssue());
                    } else if (issue instanceof Issue) {
                        return Maybe.just((Issue) issue);
                    }
                    return Maybe.empty();
                })
                .map(Issue::toJson)
                .map(JSONObject::toString)
                .defaultIfEmpty("null")
                .onErrorResumeNext(t -> {
                    logger.warn("Error getting issue: {}", t.getMessage(), t);
                    return Maybe.just("null");
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(issueString -> resolveIssue(callbackId, issueString), t -> rejectIssue(callbackId, t));
    }

    private void resolveIssue(String callbackId, String issueString) throws Exception {
        resolvePromise(callbackId, issueString);
    }

    private void rejectIssue(String callbackId, Throwable t) throws Exception {
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(t)));
    }

    @JavascriptInterface
    public void getSubscriptions(final String callbackId) {
        logger.debug("getSubscriptions[callbackId={}]", callbackId);

        // cache() lets the publication list be fetched once and then replayed for every
        // subscription in the flatMap below, instead of querying the repository once per
        // subscription.
        final Observable<Publication> publicationStream = storeRepository.getPublications()
                                                                .first(Collections.emptyList())
                                                                .flatMapObservable(Observable::fromIterable)
                                                                .cache();
        // Subscriptions are de-duplicated, paired with prices, turned into JSON, tagged with state
        // and publication ids, and finally gathered into one array.
        storeRepository.getSubscriptions()
                       .first(Collections.emptyList())
                       .flatMapObservable(Observable::fromIterable)
                       .cache()
                       .distinct(PublicationSubscription::getProductId)
                       .toList()
                       .flatMap(this::pairWithPurchases)
                       .map(purchases -> CollectionsKt.map(purchases, input -> {
                           PublicationSubscription subscription = input.first;
                           ProductPrice price = input.second;
                           JSONObject json = subscription.toJson();
                           // The price is null when the lookup returned nothing for that product.
                           // In that case formattedPrice, price and currency are left out of the
                           // JSON.
                           if (price != null) {
                               JsonUtils.putString(json, "formattedPrice", price.getFormattedPrice());
                               JsonUtils.putValue(json, "price", price.getPrice());
                               JsonUtils.putString(json, "currency", price.getCurrency());
                           }
                           // The subscription is kept beside its JSON because later steps still
                           // need its product id.
                           return Pair.create(subscription, json);
                       }))
                       .flattenAsObservable((Function<List<Pair<PublicationSubscription, JSONObject>>, List<Pair<PublicationSubscription, JSONObject>>>) ListPassthroughFunction.INSTANCE)
                       .doOnNext(i -> {
                           try {
                               // The empty array must exist before the flatMap below, because that
                               // step appends to it via optJSONArray and skips the append when the
                               // key is absent.
                               i.second.put("publicationIds", new JSONArray());
                           } catch (JSONException e) {
                               throw new IllegalStateException("Could not add publication ids array", e);
                           }
                       })
                       .doOnNext(j -> addIssueState(j))
                       .flatMap(emittedSub -> publicationStream.filter(pub -> {
                                         for (PublicationSubscription s : pub.getSubscriptions()) {
                                             if (s.getProductId().equals(emittedSub.first.getProductId())) {
                                                 return true;
                                             }
                                         }
                                         return false;
                                     })
                                     .doOnNext(pub -> {
                                         JSONArray pubIds = emittedSub.second.optJSONArray("publicationIds");
                                         if (pubIds != null) {
                                             pubIds.put(pub.getId());
                                         }
                                     })
                                     .toList()
                                     .flatMapObservable(l -> Observable.just(emittedSub)))
                       .map(v -> v.second)
                       .toList()
                       .map(JSONArray::new)
                       .onErrorResumeNext(t -> {
                           logger.warn("Error getting subscriptions: {}", t.getMessage(), t);
                           return Single.just(new JSONArray());
                       })
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(subscriptions -> resolveSubscriptions(callbackId, subscriptions), t -> rejectSubscriptions(callbackId, t));
    }

    /**
     * Prices come back as a map keyed by product id. The result keeps the input order and pairs
     * each subscription with its price, or with null when the map has no entry.
     */
    private SingleSource<List<Pair<PublicationSubscription, ProductPrice>>> pairWithPurchases(List<PublicationSubscription> purchases) throws Exception {
        return purchaseStore.loadPurchaseDetailsAsync(CollectionsKt.map(purchases, PublicationSubscription::getProductId))
                            .map(prices -> CollectionsKt.map(purchases, s -> Pair.create(s, prices.get(s.getProductId()))));
    }

    /**
     * Takes a raw Pair, so both halves are cast. "state" is PURCHASED when the product is
     * purchased and NONE otherwise.
     */
    private void addIssueState(Pair value) throws Exception {
        final PublicationSubscription s = (PublicationSubscription) value.first;
        final boolean isSubscribed = purchaseStore.isPurchased(s.getProductId());
        JsonUtils.putString((JSONObject) value.second, "state", (isSubscribed ? "PURCHASED" : "NONE"));
    }

    private void resolveSubscriptions(String callbackId, JSONArray subscriptionArray) throws Exception {
        resolvePromise(callbackId, subscriptionArray.toString());
    }

    private void rejectSubscriptions(String callbackId, Throwable t) throws Exception {
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(t)));
    }

    @JavascriptInterface
    public void getIssueStates(String callbackId, final String[] issueIds) {
        logger.debug("getIssueStates[callbackId={}]", callbackId);

        // Ids are looked up in order. concatMapMaybe drops ids the repository does not find, so
        // the result can be shorter than the input. For example, ids [a, b, c] with b unknown
        // resolve as two objects, for a and c. concatMap keeps the remaining order.
        Observable.fromArray(issueIds)
         .subscribeOn(Schedulers.io())
         .concatMapMaybe(storeRepository::getIssueById)
         .concatMap(this::issueStateStream)
         .toList()
         .map(JSONArray::new)
         .onErrorResumeNext(t -> {
             logger.warn("Error getting issue states: {}", t.getMessage(), t);
             return Single.just(new JSONArray());
         })
         .subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(jsonStates -> resolveStates(callbackId, jsonStates), t -> rejectStates(callbackId, t));
    }

    /**
     * take(1) keeps just the current state and makes the stream complete after it, whatever
     * observeIssueState emits later. toList in getIssueStates and the delete flow in deleteIssue
     * both need that completion to finish.
     */
    private Observable<JSONObject> issueStateStream(KioskIssue issue) {
        return issueContentManager.observeIssueState(issue.getContentId(), issue.getVersion())
                                .take(1)
                                .concatMap(state -> issueStateObservable(issue, state));
    }

    private void resolveStates(String callbackId, JSONArray array) throws Exception {
        resolvePromise(callbackId, array.toString());
    }

    private void rejectStates(String callbackId, Throwable t) throws Exception {
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(t)));
    }

    @JavascriptInterface
    public void hasIssueStateListeners(boolean hasListeners) {
        logger.debug("StorefrontJavaScriptInterface.hasIssueStateListeners: {} -> {}", issueListening, hasListeners);
        // Acts only on a change. False to true subscribes and registers both listeners; true to
        // false clears and unregisters them. A repeated value only rewrites the flag.
        if (!issueListening && hasListeners) {
            // Events are handled on the io scheduler because each one does a catalog lookup.
            // concatMapMaybe handles them one at a time in arrival order, and events whose issue
            // is not found produce nothing.
            issueSubscriptions.add(issueStateSubject.observeOn(Schedulers.io())
                                                  .concatMapMaybe(this::issueStateForListener)
                                                  .onErrorReturnItem(new JSONObject())
                                                  .observeOn(AndroidSchedulers.mainThread())
                                                  .subscribe(this::sendIssueState, t -> {
                                                      logger.warn("Error in kiosk issue state listener: {}", t.getMessage(), t);
                                                  }));
            // The listeners are registered after the subscription exists, so the first callback
            // already has a subscriber on the subject.
            this.issueContentManager.addIssueStateListener(this);
            this.issueContentManager.addIssueDownloadProgressListener(this);
        } else if (issueListening && !hasListeners) {
            issueSubscriptions.clear();
            this.issueContentManager.removeIssueStateListener(this);
            this.issueContentManager.removeIssueDownloadProgressListener(this);
        }
        issueListening = hasListeners;
    }

    private MaybeSource<JSONObject> issueStateForListener(IssueStateEvent event) throws Exception {
        // The event carries a content id, which is turned into an issue id for the catalog lookup.
        // An issue that is not found yields an empty Maybe, and no event is sent.
        final String issueId = IssueIdentifier.fromContentId(event.getIssueId());
        return catalogRepository.getIssue(issueId)
                                    .flatMap(i -> issueStateForIssue(event, i));
    }

    private MaybeSource<JSONObject> issueStateForIssue(IssueStateEvent event, Issue issue) throws Exception {
        IssueState state = event.getState();
        // Progress callbacks send a null state, so the current state, including its progress, is
        // read from the manager here.
        if (state == null) {
            state = issueContentManager.getIssueState(issue.getContentId(), issue.getVersion());
        }
        // firstElement turns the one-item Observable into the Maybe that concatMapMaybe expects.
        return issueStateJson(issue, state).firstElement();
    }

    private ObservableSource<JSONObject> issueStateObservable(final KioskIssue issue, IssueState state) throws Exception {
        return issueStateJson(issue, state);
    }

    private Observable<JSONObject> issueStateJson(KioskIssue issue, IssueState issueState) {
        return Observable.fromCallable(() -> buildIssueJson(issue, issueState));
    }

    /**
     * Builds one event or list entry shaped like {"issueId":…, "progress":…, "state":…,
     * "updateAvailable":…}. The state text comes from IssueStateResolver, and updateAvailable
     * reflects isDownloadPending.
     */
    private JSONObject buildIssueJson(KioskIssue issue, IssueState issueState) throws Exception {
        final String itemState = resolveIssueState(issue, issueState);
        final JSONObject issueJson = new JSONObject();
        issueJson.put("issueId", issue.getId());
        issueJson.put("progress", issueState.getProgressPercent());
        issueJson.put("state", itemState);
        issueJson.put("updateAvailable", issueState.isDownloadPending());
        return issueJson;
    }

    private String resolveIssueState(KioskIssue issue, IssueState issueState) {
        return IssueStateResolver.resolve(issueState, issue, purchaseStore);
    }

    private void sendIssueState(JSONObject issueState) throws Exception {
        dispatchEvent("storefront.issueState", issueState.toString());
    }

    @JavascriptInterface
    public void hasKioskUpdateListeners(boolean hasListeners) {
        logger.debug("StorefrontJavaScriptInterface.hasKioskUpdateListeners: {} -> {}", kioskListening, hasListeners);

        // Returns before touching the flag, so kioskListening keeps its old value when no kiosk
        // manager is present.
        if (kioskManager == null) {
            logger.warn("No KioskManager available");
            return;
        }

        // enable new listening
        if (!kioskListening && hasListeners) {
            // skip(1) drops the first emission, so the login state in force when listening starts
            // is not sent as an event. Only later changes are sent.
            final Observable<String> userStateStream = entitlementManager.observeLoginState()
                                                      .skip(1)
                                                      .concatMapMaybe(state -> {
                                                          // Only LOGGED_IN and LOGGED_OUT produce a message
                                                          // ({"type":"LOGIN"} or "LOGOUT" with success true);
                                                          // other states produce nothing.
                                                          switch (state) {
                                                              case LOGGED_IN:
                                                                  try {
                                                                      JSONObject json = new JSONObject();
                                                                      json.put("type", "LOGIN");
                                                                      json.put("success", true);
                                                                      return Maybe.just(json.toString());
                                                                  } catch (Exception t) {
                                                                      logger.warn("Unknown error: {}", t.getMessage(), t);
                                                                      return Maybe.empty();
                                                                  }
                                                              case LOGGED_OUT:
                                                                  try {
                                                                      JSONObject json = new JSONObject();
                                                                      json.put("type", "LOGOUT");
                                                                      json.put("success", true);
                                                                      return Maybe.just(json.toString());
                                                                  } catch (Exception t) {
                                                                      logger.warn("Unknown error: {}", t.getMessage(), t);
                                                                      return Maybe.empty();
                                                                  }
                                                              default:
                                                                  return  Maybe.empty();
                                                          }
                                                      });

            // Also skips its first emission. Success becomes {"type":"FULL","success":true}, and
            // Failure becomes success false with error_code OFFLINE for NO_CONNECTION and UNKNOWN
            // for any other error type. Any other state emits nothing.
            final Observable<String> downloadStateStream = kioskManager.observeSyncState()
                                                                    .skip(1)
                                                                    .concatMap(state -> {
                                                                        if (state instanceof KioskSyncState.Success) {
                                                                            try {
                                                                                final JSONObject json = new JSONObject();
                                                                                json.put("type", "FULL");
                                                                                json.put("success", true);
                                                                                return Observable.just(json.toString());
                                                                            } catch (Exception t) {
                                                                                logger.warn("Unknown error: {}", t.getMessage(), t);
                                                                            }
                                                                        } else if (state instanceof KioskSyncState.Failure) {
                                                                            try {
                                                                                final String errorCode = ((KioskSyncState.Failure) state).getErrorType() == ErrorType.NO_CONNECTION ? "OFFLINE" : "UNKNOWN";
                                                                                final JSONObject json = new JSONObject();
                                                                                json.put("type", "FULL");
                                                                                json.put("success", false);
                                                                                json.put("error_code", errorCode);
                                                                                return Observable.just(json.toString());
                                                                            } catch (Exception t) {
                                                                                logger.warn("Unknown error: {}", t.getMessage(), t);
                                                                            }
                                                                        }
                                                                        return Observable.empty();
                                                                    });

            // throttleFirst forwards an event and then drops any others for the next 200 ms. For
            // example, a login at 0 ms and a sync success at 150 ms send only the login message.
            kioskSubscriptions.add(userStateStream.mergeWith(downloadStateStream)
                                                .throttleFirst(200, TimeUnit.MILLISECONDS)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(this::sendStorefrontUpdate, t -> {
                                                               logger.warn("Error in kiosk update listener: {}", t.getMessage(), t);
                                                           }
                                                )
            );

            // disable existing listening
        } else if (kioskListening && !hasListeners) {
            // clear() disposes the stream but keeps the container usable for the next
            // subscription.
            kioskSubscriptions.clear();
        }
        kioskListening = hasListeners;
    }

    @JavascriptInterface
    public void updateStorefront(final String callbackId) {
        logger.debug("updateStorefront[callbackId={}]", callbackId);

        // When offline, the rejection is posted to the WebView instead of starting a refresh.
        if (connectivityMonitor != null && !connectivityMonitor.isConnected()) {
            webView.post(() -> notifyOffline(callbackId));
            return;
        }

        // This branch needs a monitor that reports a connection. With a null connectivityMonitor
        // the else branch rejects with UNKNOWN, and no refresh happens.
        if (connectivityMonitor != null && connectivityMonitor.isConnected()) {
            // The subscription is set up before refresh is called, so the outcome of this
            // update cannot be missed. skip(1) drops the replayed earlier state, and take(1)
            // completes on the first success or failure.
            kioskManager.observeSyncState()
                    .subscribeOn(Schedulers.io())
                    .skip(1)
                    .concatMap(state -> {
                        if (state instanceof KioskSyncState.Success) {
                            return Observable.just("{ \"success\": true }");
                        } else if (state instanceof KioskSyncState.Failure) {
                            // The mapping matches the kiosk update events: NO_CONNECTION gives
                            // OFFLINE, and every other error type gives UNKNOWN.
                            final String errorCode = ((KioskSyncState.Failure) state).getErrorType() == ErrorType.NO_CONNECTION ? "OFFLINE" : "UNKNOWN";
                            return Observable.just(String.format("{ \"success\": false, \"error_code\": \"%s\" }", errorCode));
                        }
                        return Observable.empty();
                    })
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> resolveUpdate(callbackId, result), t -> rejectUpdate(callbackId, t));
            // Starts the sync only now that the subscription above is waiting for its result.
            kioskManager.refresh();
        } else {
            webView.post(() -> notifyUnknownError(callbackId));
        }
    }

    private void notifyUnknownError(String callbackId) {
        // The rejection value is JSON text of the same shape as a failed update result, with
        // error_code set to UNKNOWN.
        final String response = String.format("{ \"success\": false, \"error_code\": \"%s\" }", "UNKNOWN");
        rejectPromise(callbackId, response);
    }

    private void notifyOffline(String callbackId) {
        final String response = String.format("{ \"success\": false, \"error_code\": \"%s\" }", "OFFLINE");
        rejectPromise(callbackId, response);
    }

    private void resolveUpdate(String callbackId, String response) throws Exception {
        resolvePromise(callbackId, response);
    }

    private void rejectUpdate(String callbackId, Throwable t) throws Exception {
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(t)));
    }

    @Override
    public void onIssueStateChanged(String issueId, IssueState oldState, IssueState newState) {
        // Only the new state is forwarded; oldState is ignored.
        issueStateSubject.onNext(new IssueStateEvent(issueId, newState));
    }

    @Override
    public void onDownloadProgress(String issueId, int progress, long bytesDownloaded, long totalBytes) {
        // Sends a null state rather than the progress numbers. issueStateForIssue then reads the
        // current state, progress included, from the manager.
        issueStateSubject.onNext(new IssueStateEvent(issueId, null));
    }

    @JavascriptInterface
    public void startDownload(String issueId) {
        logger.debug("startDownload[issueId={}]", issueId);

        // The lookup returns a Maybe. An unknown id completes without a value, so startIssue never
        // runs and nothing is started.
        storeRepository.getIssueById(issueId)
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(this::startIssue, t -> {
                           throw new IllegalStateException("Cannot happen", t);
                       });
    }

    @JavascriptInterface
    public void pauseDownload(String issueId) {
        logger.debug("pauseDownload[issueId={}]", issueId);

        // Like startDownload, an unknown id leads to no call at all. A found issue has its
        // download cancelled with the flag false.
        storeRepository.getIssueById(issueId)
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(this::pauseIssue, t -> {
                           throw new IllegalStateException("Cannot happen", t);
                       });
    }

    @JavascriptInterface
    public void deleteIssue(String callbackId, String issueId) {
        logger.trace("deleteIssue[issueId={}, callbackId={}]", issueId, callbackId);

        // Deletes the issue and then resolves with the issue's state JSON read afterwards. If the
        // id is not found the stream completes with no value, and neither resolveDelete nor
        // rejectDelete runs.
        storeRepository.getIssueById(issueId)
                       .subscribeOn(Schedulers.io())
                       .flatMapObservable(this::deleteIssueAndObserveState)
                       .map(JSONObject::toString)
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(jsonState -> resolveDelete(callbackId, jsonState), t -> rejectDelete(callbackId, t));
    }

    /**
     * The download is started first. After that the cleanup warning is shown only if the session
     * says it should be.
     */
    private void startIssue(KioskIssue issue) throws Exception {
        // The result of addIssue is subscribed to but never observed, so failures there do not
        // reach the page.
        issueContentManager.addIssue(issue).subscribe();

        KioskSession session = kioskContext.getSession();
        // The session check runs on the io scheduler, and the dialog is shown on the main thread.
        // A failed check is only logged.
        session.shouldShowCleanupWarning()
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(shouldShow -> showCleanupWarningIfNeeded(session, shouldShow), t -> {
                   logger.warn("Error: {}", t.getMessage(), t);
               });
    }

    private void showCleanupWarningIfNeeded(KioskSession session, Boolean shouldShow) throws Exception {
        if (shouldShow) {
            kioskContext.showFragment(new CleanupWarningDialog());
        }
    }

    private void pauseIssue(KioskIssue issue) throws Exception {
        issueContentManager.cancelDownload(issue, false);
    }

    private ObservableSource<JSONObject> deleteIssueAndObserveState(KioskIssue issue) throws Exception {
        // andThen subscribes to the state stream only after the deletion completes, so the
        // snapshot shows the state after deletion. A failed deletion skips the snapshot and
        // reaches rejectDelete.
        return kioskManager.deleteIssue(issue).andThen(issueStateStream(issue));
    }

    private void resolveDelete(String callbackId, String jsonState) throws Exception {
        resolvePromise(callbackId, jsonState);
    }

    private void rejectDelete(String callbackId, Throwable t) throws Exception {
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(t)));
    }

    private void sendStorefrontUpdate(String message) throws Exception {
        // Pushes each merged login or sync message to the page as a "storefront.update" event.
        dispatchEvent("storefront.update", message);
    }
}
