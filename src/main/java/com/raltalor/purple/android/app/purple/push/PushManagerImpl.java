/*
 * Manages push messaging. init checks the configuration, subscribes to metadata, initializes the
 * token source on the main thread and only then enables registration. A refreshed token is stored
 * in memory; if registration is enabled, the token is fetched, registered with the server on an io
 * thread unless it equals the one stored under "registration_id", persisted, and announced to
 * listeners on the main thread. If push is off but an id is stored, the instance id and the stored
 * id are deleted. Incoming messages go to all registered listeners, or are queued until the first
 * listener registers.
 */
package com.raltalor.purple.android.app.purple.push;

import android.text.TextUtils;

import com.raltalor.purple.android.app.metadata.MetadataManager;
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager;
import com.raltalor.purple.android.app.push.PushManager;
import com.raltalor.purple.android.app.push.PushMessage;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Firebase implementation of the push manager
 */
public class PushManagerImpl implements PushManager, MetadataManager.MetadataListener {

    private static final Logger LOG = LoggerFactory.getLogger(PushManagerImpl.class);

    private final PushRegistrationAPI registrationApi;

    /**
     * Registered listeners
     */
    private final Set<PushListener> listeners = new HashSet<>();

    /**
     * Messages received while no {@link PushListener} is registered. They are delivered to the next listener that
     * registers.
     */
    private final List<PushMessage> pendingMessages = new ArrayList<>();

    private final PersistentDataService preferences;

    /**
     * Decides whether push is enabled
     */
    private final AppConfigurationManager config;

    /**
     * Firebase token source
     */
    private final TokenSource tokenSource;

    private final MetadataManager metadataManager;

    /**
     * Current push token
     */
    private String pushToken;

    /**
     * Flag that marks if token registration is enabled
     */
    private boolean registrationEnabled;

    public PushManagerImpl(
            TokenSource tokenSource,
            AppConfigurationManager config,
            PushRegistrationAPI registrationApi,
            PersistentDataService preferences,
            MetadataManager metadataManager) {
        this.tokenSource = tokenSource;
        this.config = config;
        this.registrationApi = registrationApi;
        this.preferences = preferences;
        this.metadataManager = metadataManager;
    }

    private void deleteRegistrationId() {
        LOG.debug("deleteRegistrationId");
        preferences.remove("registration_id");
    }

    private void enableRegistration() throws Exception {
        setRegistrationEnabled(true);
    }

    /**
     * A token equal to the stored one succeeds without a server call; otherwise a non-2xx reply,
     * for example 500, fails with "Unexpected status: 500" and an IOException is passed on as the
     * error.
     */
    private void registerToken(final String registrationId, SingleEmitter<String> emitter) throws Exception {
        final String storedToken = restoreRegistrationId();
        if (!registrationId.equals(storedToken)) {
            try {
                Call<ResponseBody> call = registrationApi.registerDevice(registrationId, "");
                Response<ResponseBody> response = call.execute();
                if (response.isSuccessful()) {
                    emitter.onSuccess(registrationId);
                } else {
                    emitter.onError(new Exception("Unexpected status: " + response.code()));
                }
            } catch (IOException e) {
                emitter.onError(e);
            }
        } else {
            emitter.onSuccess(registrationId);
        }
    }

    private io.reactivex.SingleSource<String> registerTokenAsync(final String registrationId) throws Exception {
        // The blocking call.execute inside registerToken runs on the io scheduler because of
        // subscribeOn, not on the caller's thread.
        return Single.<String>create(emitter -> registerToken(registrationId, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private void onRegistrationIdSuccess(String token) throws Exception {
        LOG.info("success: registration id {}", token);
        notifyTokenListeners(token);
    }

    private void dispatchPush(PushMessage message) {
        // With no listeners the message is queued, and the loop below then runs over an empty
        // copy, so nothing is delivered now.
        if (listeners.isEmpty()) {
            pendingMessages.add(message);
        }
        // Iterating over a copy lets listeners register or unregister from inside their callbacks.
        final Set<PushListener> listenersCopy = new HashSet<>(listeners);
        for (PushListener listener : listenersCopy) {
            try {
                // Each listener's exception is caught, so one failing listener does not stop
                // delivery to the rest.
                listener.onPushReceived(message);
            } catch (Exception e) { // NOPMD
                LOG.warn("Error in onPushReceived of {}: ", listener, e.getMessage());
            }
        }
    }

    private void notifyTokenListeners(String token) {
        Iterator<PushListener> iterator = new HashSet<>(listeners).iterator();
        while (iterator.hasNext()) {
            // Unlike dispatchPush, an exception thrown by a listener here is not caught.
            iterator.next().onPushTokenChanged(token);
        }
    }

    private void registerTokenWithServer() {
        // storeRegistrationId runs in doOnSuccess before the switch to the main thread, so the
        // stored id is updated before listeners hear of it; any failure in fetching, the request
        // or the status is only logged and nothing is stored.
        tokenSource.getToken()
                .flatMap(this::registerTokenAsync)
                .doOnSuccess(this::storeRegistrationId)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        this::onRegistrationIdSuccess,
                        error -> LOG.error("Error could not register token: {}", error.getMessage()));
    }

    private String restoreRegistrationId() {
        LOG.debug("restoreRegistrationId");
        // Returns null when no id has been stored yet.
        return preferences.getString("registration_id", null);
    }

    private void storeRegistrationId(String token) {
        LOG.debug("storeRegistrationId[registrationId={}]", token);
        preferences.putString("registration_id", token);
    }

    @Override
    public String getPushToken() {
        return pushToken;
    }

    @Override
    public void init() {
        if (config.isPushEnabled()) {
            metadataManager.addListener(this);
            // enableRegistration runs only after initialize completes without error; a failed init
            // leaves registration disabled, so updateRegistration then does nothing.
            io.reactivex.Completable.fromAction(tokenSource::initialize)
                    .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            this::enableRegistration,
                            error -> LOG.warn("Error during firebase init: {}", error.getMessage(), error));
        } else {
            // With push disabled, no metadata listener is added and registration stays off.
            setRegistrationEnabled(false);
        }
    }

    @Override
    public void onMessageReceived(PushMessage message) {
        if (config.isPushEnabled()) {
            dispatchPush(message);
        }
    }

    void onTokenRefreshed(String newToken) {
        if (config.isPushEnabled()) {
            LOG.debug("onTokenRefreshed[refreshedToken={}", newToken);
            // This is the only place pushToken is set, so it stays null until the first refresh
            // while push is enabled.
            this.pushToken = newToken;
            updateRegistration();
        }
    }

    @Override
    public void registerPushListener(PushListener listener) {
        // Because listeners is a HashSet, adding the same listener twice has no effect; queued
        // messages are then delivered in arrival order and the queue is cleared.
        listeners.add(listener);
        if (!pendingMessages.isEmpty()) {
            for (PushMessage message : pendingMessages) {
                // The listener set is no longer empty, so dispatchPush does not queue the message
                // again.
                dispatchPush(message);
            }
            pendingMessages.clear();
        }
    }

    /**
     * Does nothing until registration is enabled; then push enabled means registering with the
     * server, and push disabled with a stored id means deleting the instance id and, only on
     * success, the stored id.
     */
    void updateRegistration() {
        boolean pushEnabled = config.isPushEnabled();
        if (registrationEnabled) {
            if (pushEnabled) {
                registerTokenWithServer();
            } else if (!TextUtils.isEmpty(restoreRegistrationId())) {
                LOG.debug("Push is disabled but registration token is stored, delete token");
                io.reactivex.Completable.fromAction(tokenSource::deleteInstanceId)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::deleteRegistrationId, error -> {
                            // a failed deletion is only logged
                            LOG.warn("Could not delete instance id: {}", error.getMessage(), error);
                        });

            }
        }
    }

    @Override
    public Map<String, String> getRegistrationTokenMap() {
        // The value is null when no id is stored, which singletonMap accepts.
        return Collections.singletonMap(
                "push_registration_token",
                restoreRegistrationId());
    }

    /**
     * Toggle automatic registration
     */
    void setRegistrationEnabled(boolean enabled) {
        this.registrationEnabled = enabled;
    }

    @Override
    public void unregisterPushListener(PushListener listener) {
        // Removing a listener that was never registered has no effect.
        listeners.remove(listener);
    }
}
