/*
 * Works out the app's guard status from a status endpoint and, when that call gives no usable
 * answer, from the outcome cached in persistent preferences. getStatus runs the call only when
 * connected and maps its response through handleStatusResponse. It falls back to fallbackStatus
 * when the device is offline, the call throws or the code is not one it handles. Each network
 * outcome is cached so a later offline start can replay it. Every resulting status is pushed to a
 * behaviour subject, written into the configuration manager when ok, and passed to the listeners.
 * The last code and config are stored under keys scoped by app id, while the locale and update URL
 * use shared keys.
 */
package com.raltalor.purple.android.app.purple.status;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.raltalor.purple.android.app.config.AppConfig;
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder;
import com.raltalor.purple.android.util.device.DeviceUtils;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class AppStatusRepository {

    private static final Logger LOG = LoggerFactory.getLogger(AppStatusRepository.class);

    private static final String KEY_APP_STATUS_LOCALE = "PREF_APP_STATUS_LOCALE";

    private static final String KEY_UPDATE_URL = "update_url";

    private final Application application;

    private final ConnectivityMonitor connectivity;

    private final AppConfigurationManager appConfig;

    private final AppStatusAPI appStatusApi;

    private final Gson gson;

    /**
     * Holds the most recent status emitted by getStatus, so a later subscriber receives it
     * straight away.
     */
    private final BehaviorSubject<AppGuardResponse> statusSubject = BehaviorSubject.create();

    private final Set<AppStatusListener> listeners;

    private final PersistentDataService preferences;

    public AppStatusRepository(
        Application application,
        AppConfigurationManager appConfigurationManager,
        ConnectivityMonitor connectivityMonitor,
        PersistentDataService persistentDataService,
        AppStatusAPI api
    ) {
        this.application = application;
        appConfig = appConfigurationManager;
        connectivity = connectivityMonitor;
        preferences = persistentDataService;
        appStatusApi = api;
        gson = new Gson();
        listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Scoped by app id, so each app id has its own cached config JSON, unlike the shared locale
     * and update URL keys.
     */
    private String appStatusKey() {
        return "app_status_".concat(appConfig.getAppId());
    }

    private String statusKey() {
        return "status_".concat(appConfig.getAppId());
    }

    /**
     * The defer makes the preferences be read only when a subscriber reaches this source, not when
     * the chain is assembled; getStatus builds its -1 fallbacks eagerly and relies on this so they
     * run only when needed.
     */
    private Observable<AppGuardResponse> deferredStatus(int statusCode) {
        return Observable.defer(() -> fallbackStatus(statusCode));
    }

    /**
     * Maps one status response to a guard result and caches what a later offline start needs. 2xx
     * stores 200 (the ok the fallback replays), current locale and config; 403 and 426 store only
     * the code; any other code defers to the last cached outcome.
     */
    private Observable<AppGuardResponse> handleStatusResponse(Response<AppConfig> appConfig) {
        int code = appConfig.code();
        if (appConfig.isSuccessful()) {
            AppConfig result = appConfig.body();
            persistStatusCode(200);
            persistLocale();
            persistAppConfig(result);
            return Observable.just(AppGuardResponse.ok(result));
        } else if (code == 403) {
            persistStatusCode(code);
            return Observable.just(AppGuardResponse.forbidden());
        } else if (code == 426) {
            persistStatusCode(code);
            try {
                // The error body is taken as the update URL as-is; if reading it throws, code 426
                // is still stored but the URL is not, so a later offline replay returns the URL
                // stored earlier, or an empty string.
                String updateUrl = appConfig.errorBody().string();
                persistUpdateUrl(updateUrl);
                return Observable.just(AppGuardResponse.updateRequired(updateUrl));
            } catch (Exception e) {
                return Observable.just(AppGuardResponse.updateRequired(null));
            }
        }
        // E.g. a 500 with a cached 200 replays the cached ok; with nothing cached, fallbackStatus
        // sees -1, stores 500 and reports error(500), or offline.
        return deferredStatus(code);
    }

    /**
     * Only ok results reach the configuration manager; an ok replayed from the cache with no
     * stored config passes null.
     */
    private void saveConfigFromStatus(AppGuardResponse status) throws Exception {
        if (status.getResponseCode() == AppGuardResponseCode.OK) {
            appConfig.setAppConfig(status.getAppConfig());
        }
    }

    private ObservableSource<AppGuardResponse> fallbackStatus(int statusCode) throws Exception {
        // Branches on the last stored outcome, not on statusCode, which is used only when nothing
        // usable is stored.
        int lastCode = readStatusCode();
        switch (lastCode) {
            case 200:
                String purpleManagerLocaleOnLastStatus = readLocale();
                String purpleManagerLocale = PurpleManagerRequestUrlBuilder.getLocale();
                // A cached ok is reused only if the current request locale equals the one stored
                // with it, because that config was fetched under that locale; otherwise
                // localeChanged is reported.
                if (purpleManagerLocale.equals(purpleManagerLocaleOnLastStatus)) {
                    return Observable.just(
                        AppGuardResponse.ok(loadCachedAppConfig())
                    );
                }
                return Observable.just(AppGuardResponse.localeChanged());
            case 426:
                return Observable.just(AppGuardResponse.updateRequired(readUpdateUrl()));
            case 403:
                return Observable.just(AppGuardResponse.forbidden());
            default:
                // The stored code is never 200, 403 or 426 here, so a later fallback lands in this
                // branch again. E.g. an offline first start stores -1 and reports offline.
                persistStatusCode(statusCode);
                if (connectivity.isConnected()) {
                    return Observable.just(AppGuardResponse.error(statusCode));
                }
                return Observable.just(AppGuardResponse.offline());
        }
    }

    /**
     * Synchronous Retrofit call that blocks the subscribing thread, which getStatus puts on the io
     * scheduler.
     */
    private Response executeStatusCall() throws Exception {
        return appStatusApi.checkAppStatus().execute();
    }

    /**
     * Empty when offline, so getStatus goes straight to its concatenated fallback; a failing call
     * surfaces as an error instead.
     */
    private ObservableSource<Response<AppConfig>> fetchStatusIfConnected() throws Exception {
        if (connectivity.isConnected()) {
            return Observable.fromCallable(this::executeStatusCall);
        }
        return Observable.empty();
    }

    private void notifyListeners(AppGuardResponse status) {
        for (AppStatusListener listener : new HashSet<>(listeners)) {
            listener.onAppStatusChanged(status);
        }
    }

    private void persistAppConfig(AppConfig result) {
        // A 2xx with no body removes the cached config, so a later replayed ok carries a null
        // config.
        if (result != null) {
            preferences.putString(
                appStatusKey(),
                gson.toJson(result)
            );
        } else {
            preferences.remove(appStatusKey());
        }
    }

    private void persistStatusCode(int statusCode) {
        preferences.putInt(statusKey(), statusCode);
    }

    private void persistLocale() {
        preferences.putString(
            KEY_APP_STATUS_LOCALE,
            PurpleManagerRequestUrlBuilder.getLocale()
        );
    }

    private void persistUpdateUrl(String updateUrl) {
        preferences.putString(KEY_UPDATE_URL, updateUrl);
    }

    private AppConfig loadCachedAppConfig() {
        String cachedConfig = preferences.getString(appStatusKey(), null);
        if (cachedConfig == null) {
            return null;
        }
        return gson.fromJson(cachedConfig, AppConfig.class);
    }

    private int readStatusCode() {
        // -1 means no outcome stored yet, which always takes the default branch of fallbackStatus.
        return preferences.getInt(statusKey(), -1);
    }

    private String readLocale() {
        return preferences.getString(KEY_APP_STATUS_LOCALE, null);
    }

    private String readUpdateUrl() {
        return preferences.getString(KEY_UPDATE_URL, "");
    }

    /* Public API */

    public Observable<AppGuardResponse> getStatus() {
        // take(1) keeps only the first status: a network result disposes the chain before the
        // concatenated fallback is subscribed. An empty fetch lets that fallback run with -1, and
        // any error from the call or the mapping also resumes with it.
        return fetchStatusResponse()
            .flatMap(this::handleStatusResponse)
            .concatWith(deferredStatus(-1))
            .take(1)
            .onErrorResumeNext(deferredStatus(-1))
            .doOnNext(statusSubject::onNext)
            .doOnNext(this::saveConfigFromStatus)
            .doOnNext(this::notifyListeners)
            .subscribeOn(Schedulers.io());
    }

    public Intent getStoreIntent() {
        String packageName = application.getPackageName();
        String url;
        // Amazon devices get their store's listing URL, all others the Play store listing, both
        // keyed by this app's package name.
        if (DeviceUtils.isAmazonDevice()) {
            url = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        } else {
            url = "http://play.google.com/store/apps/details?id=" + packageName;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public Observable<Response<AppConfig>> fetchStatusResponse() {
        // Deferred so the connectivity check runs on each subscription rather than once, when this
        // method is called.
        return Observable.defer(this::fetchStatusIfConnected);
    }
}
