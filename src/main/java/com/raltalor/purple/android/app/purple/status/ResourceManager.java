/*
 * Keeps the app's updatable resources in a resources directory under the files dir and looks files
 * up there by the user's locale list. It also loads typefaces from the app's assets and caches
 * them. updateResources compares the version recorded in preferences with the version in the
 * current AppConfig and the shipped version string. From that it extracts the bundled default zip
 * or the shipped zip, downloads a new zip, or does nothing. Each source runs as an extractor task
 * that writes the zip, unpacks it and swaps the directory in; an EmitterListener passes the task's
 * outcome to the returned Single, and on success the new version is recorded and listeners are
 * told. An atomic flag lets only one update run at a time and is cleared in the Single's finally
 * action.
 */
package com.raltalor.purple.android.app.purple.status;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.raltalor.purple.android.app.AppResourcesManager;
import com.raltalor.purple.android.app.ErrorReporting;
import com.raltalor.purple.android.app.FontCache;
import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager;
import com.raltalor.purple.android.app.config.AppConfig;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;
import com.raltalor.purple.android.util.task.CallableAsyncTask;

import androidx.core.os.LocaleListCompat;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.inject.Inject;
import javax.inject.Singleton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.io.FilesKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ResourceManager implements AppResourcesManager {

    private final FontCache<Typeface> mFontCache;

    private static final Logger LOG = LoggerFactory.getLogger(ResourceManager.class);

    private static final String DYNAMIC_RESOURCES_LAST_MODIFIED = "DYNAMIC_RESOURCES_LAST_MODIFIED";

    private final Context context;

    private final ConnectivityMonitor connectivity;

    private final Resources resources;

    private final AppConfigurationManager config;

    private final Set<ResourcesChangeListener> listeners;

    private final PurpleManagerRequestUrlBuilder requestUrlBuilder;

    private final PersistentDataService preferences;

    /**
     * Set when an update starts and cleared in each branch's doFinally, so updateResources called
     * during a run returns success at once without doing anything.
     */
    private final AtomicBoolean updating = new AtomicBoolean();

    private final OkHttpClient httpClient;

    /**
     * Font names for which both the .ttf and the .otf load failed; they are not retried for the
     * life of this instance.
     */
    private final Set<String> missingFonts = new HashSet<>();

    private final AssetManager assets;

    @Inject
    public ResourceManager(
        Application application,
        PersistentDataService persistentDataService,
        AppConfigurationManager appConfigurationManager,
        PurpleManagerRequestUrlBuilder purpleManagerRequestUrlBuilder,
        ConnectivityMonitor connectivityMonitor,
        OkHttpClient httpClient
    ) {
        context = application;
        preferences = persistentDataService;
        config = appConfigurationManager;
        requestUrlBuilder = purpleManagerRequestUrlBuilder;
        connectivity = connectivityMonitor;
        resources = application.getResources();
        this.httpClient = httpClient;
        listeners = new CopyOnWriteArraySet<>();
        mFontCache = new FontCache<>();
        assets = application.getAssets();
    }

    /**
     * Turns task callbacks into one result: errors become a failure value instead of onError, so
     * an extraction Single always succeeds, and the changed flag is ignored.
     */
    private static class EmitterListener implements ResourcesChangeListener {

        private final SingleEmitter<ResourceUpdateResult> emitter;

        @Override
        public void onAppResourcesError(Exception exception) {
            emitter.onSuccess(ResourceUpdateResult.failure(exception));
        }

        @Override
        public void onAppResourcesChanged(boolean changed) {
            emitter.onSuccess(ResourceUpdateResult.success());
        }

        private EmitterListener(SingleEmitter<ResourceUpdateResult> childEmitter) {
            emitter = childEmitter;
        }
    }

    /* Resource extractors */

    private static abstract class ResourceExtractor extends CallableAsyncTask<Void, Void> {

        protected final Context context;

        protected final ResourcesChangeListener listener;

        /**
         * CallableAsyncTask hooks forward the task's error or result to the listener, which for
         * every extractor built here is an EmitterListener.
         */
        @Override
        protected void onError(Exception exception) {
            listener.onAppResourcesError(exception);
        }

        // Writes the zip to disk, unpacks it into a temp dir and then swaps it in as the resources dir
        @Override
        public final Void call() throws Exception {
            try {
                File filesDir = context.getFilesDir();
                // The zip goes to a fixed file in the files dir and is overwritten on each run.
                File resourcesZip = new File(filesDir, "resources.zip");

                File tempResources = new File(filesDir, "resources_temp");

                // try-with-resources closes the asset or HTTP body stream once the zip is on disk,
                // and also when writing fails.
                try (InputStream stream = openStream()) {
                    Files.asByteSink(resourcesZip)
                        .writeFrom(stream);
                }

                // A leftover temp dir from an earlier run is removed first, so files from
                // different zips are not mixed.
                if (tempResources.exists()) {
                    FileUtils.deleteDirectory(tempResources);
                }

                if (!tempResources.mkdirs()) {
                    throw new IOException("Could not create temp resourcesDir");
                }

                new net.lingala.zip4j.core.ZipFile(resourcesZip)
                    .extractAll(tempResources.getAbsolutePath());

                File resourcesDir = new File(filesDir, "resources");
                // The old directory is removed before the rename so the temp dir can take its
                // name.
                if (resourcesDir.exists()) {
                    FilesKt.deleteRecursively(resourcesDir);
                }

                if (!tempResources.renameTo(resourcesDir)) {
                    throw new IOException("Could not move new resources to final destination");
                }

                return null;
            } catch (IOException e) {
                // Only IOExceptions are wrapped with this message; other exceptions leave call
                // unchanged.
                throw new Exception("Resources update failed", e);
            }
        }

        @Override
        protected final void onSuccess(Void aVoid) {
            // Always reports changed as true; EmitterListener turns this into a success result.
            listener.onAppResourcesChanged(true);
        }

        protected abstract InputStream openStream() throws IOException;

        ResourceExtractor(
            Context context,
            ResourcesChangeListener resourcesChangeListener
        ) {
            this.context = context;
            listener = resourcesChangeListener;
        }
    }

    private static class DefaultResourcesExtractor extends ResourceExtractor {

        @Override
        protected InputStream openStream() throws IOException {
            // Bundled default zip, extracted when the config reports version 0.
            return context.getAssets().open("default_resources.zip");
        }

        private DefaultResourcesExtractor(
            Context context,
            ResourcesChangeListener resourcesChangeListener
        ) {
            super(context, resourcesChangeListener);
        }
    }

    private static class ShippedResourcesExtractor extends ResourceExtractor {

        /**
         * Besides forwarding the error to the listener, reports it through ErrorReporting.
         */
        @Override
        protected void onError(Exception exception) {
            super.onError(exception);
            ErrorReporting.Companion.logError(
                "Error extracting shipped resources",
                exception
            );
        }

        @Override
        protected InputStream openStream() throws IOException {
            // Same asset name that hasShippedResourcesZip looks for at the assets root.
            return context.getAssets().open("resources.zip");
        }

        private ShippedResourcesExtractor(
            Context context,
            ResourcesChangeListener resourcesChangeListener
        ) {
            super(context, resourcesChangeListener);
        }
    }

    private static class ResourcesDownloader extends ResourceExtractor {

        private final AppConfig config;

        private final PurpleManagerRequestUrlBuilder requestUrlBuilder;

        private final OkHttpClient httpClient;

        @Override
        protected void onError(Exception exception) {
            super.onError(exception);
            ErrorReporting.Companion.logError("Error updating resources", exception);
        }

        @Override
        protected InputStream openStream() throws IOException {

            // The config's resources URL is passed through the request URL builder before the
            // request is built.
            Uri url = requestUrlBuilder.createUriBuilder(config.getResourcesUrl()).build();

            Request.Builder request = new Request.Builder();

            request.url(url.toString());
            request.header("X-SKIP-INTERCEPT-DEFAULT-PARAMS", "true");

            okhttp3.Response response = httpClient.newCall(request.build()).execute();
            // On success the body stream is handed to call, whose try-with-resources closes it.
            // Otherwise the response is closed here and an IOException such as "Could not load
            // resources: Not Found (404)" is thrown, which call then wraps.
            if (response.isSuccessful()) {
                return response.body().byteStream();
            }

            response.close();
            throw new IOException(String.format("Could not load resources: %s (%d)", response.message(), response.code()));
        }

        private ResourcesDownloader(
            Context context,
            PurpleManagerRequestUrlBuilder requestUrlBuilder,
            AppConfig appConfig,
            ResourcesChangeListener resourcesChangeListener,
            OkHttpClient httpClient
        ) {
            super(context, resourcesChangeListener);
            this.requestUrlBuilder = requestUrlBuilder;
            config = appConfig;
            this.httpClient = httpClient;
        }
    }

    private void startDownload(
        AppConfig appConfig,
        SingleEmitter<ResourceUpdateResult> emitter
    ) throws Exception {
        EmitterListener emitterListener = new EmitterListener(emitter);
        final ResourcesDownloader resDownloader = new ResourcesDownloader(
            context,
            requestUrlBuilder,
            appConfig,
            emitterListener,
            httpClient
        );
        // Disposing the Single cancels the task with false, so a task that is already running is
        // not interrupted.
        emitter.setCancellable(() -> resDownloader.cancel(false));
        resDownloader.execute();
    }

    private void onDownloadLatestFinished(
        AppConfig appConfig,
        ResourceUpdateResult result
    ) throws Exception {
        // A trailing exception argument makes SLF4J log its stack trace; it is null on success.
        LOG.debug(
            "downloadLatestResources -> finished, success: {}",
            result.isSuccess(),
            result.getException()
        );
        if (result.isSuccess()) {
            // Records the version from the config captured when the download began, so the next
            // update under that config finds itself up to date.
            preferences.putLong(
                DYNAMIC_RESOURCES_LAST_MODIFIED,
                appConfig.getResourcesLastModified()
            );
            notifySuccess(true);
        } else {
            notifyError(result.getException());
        }
    }

    /**
     * Listeners were already told in onDownloadLatestFinished, so this only clears the flag.
     */
    private void finishOnlineUpdate() throws Exception {
        LOG.debug("update -> finished update");
        updating.set(false);
    }

    private void failOnlineNoConfig(Exception e) throws Exception {
        LOG.debug("update -> finished");
        updating.set(false);
        notifyError(e);
    }

    /**
     * Listeners were already told in onDefaultResourcesExtracted, so this only clears the flag.
     */
    private void finishDeletedResources() throws Exception {
        LOG.debug("update -> finished update");
        updating.set(false);
    }

    /**
     * Listeners are notified either way; notifyOnSuccess only sets the changed flag they receive.
     */
    private void finishOfflineUpToDate(boolean notifyOnSuccess) throws Exception {
        LOG.debug("update -> finished");
        updating.set(false);
        notifySuccess(notifyOnSuccess);
    }

    /**
     * Listeners were already told in onShippedResourcesExtracted, so this only clears the flag.
     */
    private void finishShippedFallbackOffline() throws Exception {
        LOG.debug("update -> finished update");
        updating.set(false);
    }

    private void failOfflineDownload(Exception e) throws Exception {
        LOG.debug("update -> finished");
        updating.set(false);
        notifyError(e);
    }

    private void failOfflineNoConfig(Exception e) throws Exception {
        LOG.debug("update -> finished");
        updating.set(false);
        notifyError(e);
    }

    private Single<ResourceUpdateResult> startUpdate(boolean notifyOnSuccess)
        throws Exception {
        LOG.debug("update -> start");
        // compareAndSet checks and sets the flag in one step, so only one concurrent caller enters
        // this branch.
        if (updating.compareAndSet(false, true)) {

            // -1 when no installation has been recorded yet.
            final long currentDynamicVersion = preferences.getLong(DYNAMIC_RESOURCES_LAST_MODIFIED, -1);

            // Parsed with Long.valueOf on every update, whichever branch follows.
            final long shippedVersion = getShippedResourcesVersion();
            final boolean hasShippedZip = hasShippedResourcesZip();

            if (connectivity.isConnected()) {
                final AppConfig appConfig = config.getAppConfig();
                if (appConfig != null) {
                    final long onlineVersion = appConfig.getResourcesLastModified();
                    // 0 in the config marks resources as deleted; the bundled defaults are
                    // extracted and 0 is recorded.
                    if (onlineVersion == 0) {
                        LOG.debug("update -> online, resources deleted");
                        return defaultResourcesSingle().doFinally(this::finishDeletedResources);
                    } else if (onlineVersion == currentDynamicVersion) {
                        LOG.debug("update -> online, up-to-date");
                        return Single
                            .just(ResourceUpdateResult.success())
                            .doFinally(() -> finishUpToDate(notifyOnSuccess));
                    } else {
                        LOG.debug(
                            "update -> online, outdated, online: {} last: {}",
                            onlineVersion,
                            currentDynamicVersion
                        );

                        // E.g. stored 1500, config 1700, shipped zip present with version 1700:
                        // the shipped zip is extracted and 1700 recorded, so the next update finds
                        // 1700 == 1700 and skips the download.
                        if (hasShippedZip && onlineVersion == shippedVersion) {
                            LOG.debug(
                                "update -> online, outdated, using shipped resources ({})",
                                shippedVersion
                            );
                            return shippedResourcesSingle()
                                .doFinally(this::finishOnlineShippedFallback);
                        } else {
                            LOG.debug("update -> online, outdated, using online resources");
                            // Only this online branch downloads; listeners hear the outcome from
                            // onDownloadLatestFinished.
                            return startLatestDownload().doFinally(this::finishOnlineUpdate);
                        }
                    }
                } else {
                    LOG.debug("update -> online, error no app config");
                    Exception e = new Exception("No app config");
                    // The failure is returned as a value and also sent to listeners in doFinally;
                    // the Single does not error.
                    return Single.just(ResourceUpdateResult.failure(e))
                        .doFinally(() -> failOnlineNoConfig(e));
                }
            } else {
                // Offline follows the same decisions from the cached config, except that a needed
                // download becomes a failure.
                final AppConfig appConfig = config.getAppConfig();
                if (appConfig != null) {
                    final long onlineVersion = appConfig.getResourcesLastModified();
                    if (onlineVersion == 0) {
                        LOG.debug("update -> offline, resources deleted");
                        return defaultResourcesSingle().doFinally(this::finishDeletedResources);
                    } else if (onlineVersion == currentDynamicVersion) {
                        LOG.debug("update -> offline, up-to-date");
                        return Single
                            .just(ResourceUpdateResult.success())
                            .doFinally(() -> finishOfflineUpToDate(notifyOnSuccess));
                    } else {
                        LOG.debug(
                            "update -> offline, outdated, online: {} last: {}",
                            onlineVersion,
                            currentDynamicVersion
                        );
                        if (hasShippedZip && onlineVersion == shippedVersion) {
                            LOG.debug(
                                "update -> offline, outdated, using shipped resources ({})",
                                shippedVersion
                            );
                            return shippedResourcesSingle()
                                .doFinally(this::finishShippedFallbackOffline);
                        } else {
                            LOG.debug("update -> offline, outdated, using online resources");
                            Exception e = new Exception(
                                "Need to download resources but we are offline"
                            );
                            return Single.just(ResourceUpdateResult.failure(e))
                                .doFinally(() -> failOfflineDownload(e));
                        }
                    }
                } else {
                    LOG.debug("update -> offline, error no app config");
                    Exception e = new Exception("No app config");
                    return Single.just(ResourceUpdateResult.failure(e))
                        .doFinally(() -> failOfflineNoConfig(e));
                }
            }
        } else {
            LOG.debug("update -> already updating");
            // Returns success without starting work or notifying listeners.
            return Single.just(ResourceUpdateResult.success());
        }
    }

    private void notifyError(Exception e) {
        // Iterates over a copy of the listener set taken before any callback runs.
        for (ResourcesChangeListener listener : new HashSet<>(listeners)) {
            listener.onAppResourcesError(e);
        }
    }

    private void notifySuccess(boolean changed) {
        for (ResourcesChangeListener listener : new HashSet<>(listeners)) {
            listener.onAppResourcesChanged(changed);
        }
    }

    private Typeface loadTypeface(String path) {
        Typeface typeface;
        try {
            // Any load failure is logged and turned into null, which getTypeface treats as a miss.
            typeface = Typeface.createFromAsset(assets, path);
        } catch (Exception e) {
            LOG.warn("getTypeface error ({}) {}", path, e.getMessage());
            typeface = null;
        }
        return typeface;
    }

    /* Update sources */

    private Single<ResourceUpdateResult> startLatestDownload() {
        LOG.debug("Downloading latest resources");
        // Deferred so downloadLatestResources reads the config only on subscription.
        return Single.defer(() -> downloadLatestResources());
    }

    private Single<ResourceUpdateResult> defaultResourcesSingle() {
        // doOnSuccess also receives failure results, since EmitterListener never signals an error.
        return Single
            .create(this::extractDefaultResources)
            .doOnSuccess(this::onDefaultResourcesExtracted);
    }

    private Single<ResourceUpdateResult> shippedResourcesSingle() {
        return Single
            .create(this::extractShippedResources)
            .doOnSuccess(this::onShippedResourcesExtracted);
    }

    private long getShippedResourcesVersion() {
        // Throws NumberFormatException if the string resource is not a number.
        return Long.valueOf(resources.getString(StringResources.shipped_resources_version));
    }

    private boolean hasShippedResourcesZip() {
        try {
            // Lists only the assets root; any IOException counts as no zip.
            return Arrays.asList(context.getAssets().list("")).contains("resources.zip");
        } catch (IOException e) {
            return false;
        }
    }

    private SingleSource<ResourceUpdateResult> downloadLatestResources() throws Exception {
        LOG.debug("downloadLatestResources");
        final AppConfig appConfig = config.getAppConfig();
        if (appConfig != null) {
            // The task is started on an io thread and its result handled on the main thread, where
            // the version is recorded and listeners are called.
            return Single
                .<ResourceUpdateResult>create(emitter -> startDownload(appConfig, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(result -> onDownloadLatestFinished(appConfig, result));
        }
        // nothing to do if config not found
        return Single.just(ResourceUpdateResult.success());
    }

    private void extractDefaultResources(
        SingleEmitter<ResourceUpdateResult> emitter
    ) throws Exception {
        LOG.debug("extractDefaultResources");
        EmitterListener emitterListener = new EmitterListener(emitter);
        DefaultResourcesExtractor defaultResourcesExtractor = new DefaultResourcesExtractor(
            context,
            emitterListener
        );
        emitter.setCancellable(() -> defaultResourcesExtractor.cancel(false));
        defaultResourcesExtractor.execute();
    }

    private void onDefaultResourcesExtracted(ResourceUpdateResult result) throws Exception {
        if (result.isSuccess()) {
            // Default resources are recorded as the deleted version 0, so a later config carrying
            // the shipped or any other version installs those resources.
            preferences.putLong(
                DYNAMIC_RESOURCES_LAST_MODIFIED,
                0
            );
            notifySuccess(true);
        } else {
            notifyError(result.getException());
        }
    }

    private void extractShippedResources(
        SingleEmitter<ResourceUpdateResult> emitter
    ) throws Exception {
        LOG.debug("extractShippedResources");
        EmitterListener emitterListener = new EmitterListener(emitter);
        ShippedResourcesExtractor shippedResourcesExtractor = new ShippedResourcesExtractor(
            context,
            emitterListener
        );
        emitter.setCancellable(() -> shippedResourcesExtractor.cancel(false));
        shippedResourcesExtractor.execute();
    }

    private void onShippedResourcesExtracted(ResourceUpdateResult result) throws Exception {
        if (result.isSuccess()) {
            // Records the shipped version so that startUpdate treats it as installed.
            preferences.putLong(
                DYNAMIC_RESOURCES_LAST_MODIFIED,
                getShippedResourcesVersion()
            );
            notifySuccess(true);
        } else {
            notifyError(result.getException());
        }
    }

    /* Resources */

    private Optional<File> resolveOptionalFile(String resourceName) throws Exception {
        // Optional lets getResourceFile drop a missing file instead of emitting null, which RxJava
        // rejects.
        return Optional.fromNullable(findResourceFile(resourceName));
    }

    private void finishUpToDate(boolean notifyOnSuccess) throws Exception {
        LOG.debug("update -> finished update");
        updating.set(false);
        notifySuccess(notifyOnSuccess);
    }

    private void finishOnlineShippedFallback() throws Exception {
        LOG.debug("update -> finished update");
        updating.set(false);
    }

    /* Public API */

    @Override
    public Typeface getTypeface(String name) {
        final boolean alreadyInCache = mFontCache.contains(name);
        final boolean missing = missingFonts.contains(name);
        // Cached fonts and names that failed before both skip asset loading.
        if (alreadyInCache || missing) {
            // nothing to do, already got the font or we dont have it
        } else {
            // E.g. name "Roboto" tries fonts/Roboto.ttf, then fonts/Roboto.otf, in the app's
            // assets rather than the downloaded resources.
            String path = "fonts".concat(File.separator).concat(name);

            // load it
            Typeface result = loadTypeface(path.concat(".ttf"));
            if (result == null) {
                result = loadTypeface(path.concat(".otf"));
            }
            // if found, add to cache, otherwise add to missing
            if (result != null) {
                mFontCache.put(name, result);
            } else {
                missingFonts.add(name);
                LOG.warn("Font '{}' is unavailable", name);
                return null;
            }
        }
        return mFontCache.get(name);
    }

    public Single<ResourceUpdateResult> updateResources(boolean notifyOnSuccess) {
        // Deferred so the update decision and the updating flag use the state at subscription
        // time.
        return Single.defer(() -> startUpdate(notifyOnSuccess));
    }

    @Override
    public File findResourceFile(String resourceName) {
        if (resourceName == null) return null;
        File resourcesDir = getResourcesDir();
        // Sorted list used by the language_country step, so e.g. de_CH is tried before de_DE; it
        // is null when the resources dir does not exist, which skips that step.
        File[] languages = resourcesDir.listFiles(File::isDirectory);
        if (languages != null) {
            Arrays.sort(languages);
        }
        LocaleListCompat localeList = LocaleListCompat.getDefault();
        // Per locale in the user's preference order, it tries the exact locale dir, then the
        // language dir, then any language_country dir. E.g. for de_AT: de_AT, de, then de_CH or
        // de_DE. The default dir is the last resort, and null means no match anywhere.
        for (int i = 0, n = localeList.size(); i < n; i++) {
            Locale locale = localeList.get(i);
            // locale
            String localeName = locale.toString();
            File localeDir = new File(resourcesDir, localeName);
            File resourceFile = new File(localeDir, resourceName);
            if (resourceFile.exists()) {
                return resourceFile;
            }
            // language
            String language = locale.getLanguage();
            File languageDir = new File(resourcesDir, language);
            resourceFile = new File(languageDir, resourceName);
            if (resourceFile.exists()) {
                return resourceFile;
            }
            if (languages != null) {
                // language_country
                Pattern languagePattern = Pattern.compile(
                    String.format(
                        Locale.ENGLISH,
                        "^%s_.+",
                        language
                    )
                );
                for (File searchedLanguageDir : languages) {
                    String dirName = searchedLanguageDir.getName();
                    resourceFile = new File(searchedLanguageDir, resourceName);
                    if (languagePattern.matcher(dirName).matches() && resourceFile.exists()) {
                        return resourceFile;
                    }
                }
            }
        }
        // default
        File defaultDir = new File(resourcesDir, "default");
        File defaultFile = new File(defaultDir, resourceName);
        if (defaultFile.exists()) {
            return defaultFile;
        }
        return null;
    }

    @Override
    public void addListener(ResourcesChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public Observable<File> getResourceFile(final String resourceName) {
        // Emits the file once, or completes without an item when it is missing; runs on the
        // subscriber's thread.
        return Observable
            .fromCallable(() -> resolveOptionalFile(resourceName))
            .filter(Optional::isPresent)
            .map(Optional::get);
    }

    @Override
    public boolean exists(String resourceName) {
        return findResourceFile(resourceName) != null;
    }

    File getResourcesDir() {
        // Same path that ResourceExtractor swaps the unpacked zip into.
        return new File(context.getFilesDir(), "resources");
    }
}
