// STAND-IN for Firebase Cloud Messaging, which cannot be had here. It is not Google's SDK: it
// holds the members the app calls, generates the push token locally (kept in the app's
// preferences, as Firebase keeps its own), and lets a test deliver a message. Where Firebase
// answers with a Task, this answers directly. The app's messaging service, which Firebase finds
// through the manifest, is handed to it with setMessagingService.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for Firebase's messaging entry point: the push token and the delivery of tokens and
 * messages to the app's messaging service.
 */
public class FirebaseMessaging {

    /** Stands for the app's FirebaseMessagingService. */
    public interface MessagingService {
        void onNewToken(String token);

        void onMessageReceived(Map<String, String> data);
    }

    private static final String KEY_TOKEN = "token";

    private final SharedPreferences store;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Calls waiting for the service, as Android would start it on demand. */
    private final List<Consumer<MessagingService>> undelivered = new ArrayList<>();

    private MessagingService service;

    public FirebaseMessaging(Context context) {
        store = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * Turning auto-init on fetches the token once the caller's main-thread work is done, as
     * Firebase does on its own thread.
     */
    public void setAutoInitEnabled(boolean enabled) {
        // false is ignored here. Firebase stores the setting and stops generating the token on its
        // own.
        if (enabled) {
            mainHandler.post(this::getToken);
        }
    }

    /** The current token; a missing one is generated and handed to the service's onNewToken. */
    public synchronized String getToken() {
        String token = store.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(KEY_TOKEN, token).apply();
            final String newToken = token;
            deliver(s -> s.onNewToken(newToken));
        }
        return token;
    }

    /** Drops the token; the next getToken makes a new one. */
    public synchronized void deleteToken() {
        // Only the local copy goes, and no new token reaches the service until the next getToken.
        store.edit().remove(KEY_TOKEN).apply();
    }

    public synchronized void setMessagingService(MessagingService service) {
        this.service = service;
        for (Consumer<MessagingService> call : undelivered) {
            deliver(call);
        }
        undelivered.clear();
    }

    /** Stand-in only: a push message arrives, as FCM would send it. */
    public void deliverMessage(Map<String, String> data) {
        deliver(s -> s.onMessageReceived(data));
    }

    /** The service is called later on the main thread, never inside the caller's call. */
    private synchronized void deliver(Consumer<MessagingService> call) {
        if (service == null) {
            undelivered.add(call);
        } else {
            final MessagingService target = service;
            mainHandler.post(() -> call.accept(target));
        }
    }
}
