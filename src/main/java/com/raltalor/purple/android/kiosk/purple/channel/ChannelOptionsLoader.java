package com.raltalor.purple.android.kiosk.purple.channel;

import android.content.Context;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.raltalor.purple.android.app.AppResourcesManager;
import com.raltalor.purple.android.app.errors.ErrorReporter;
import com.raltalor.purple.android.kiosk.purple.showcase.ShowcaseConfig;

import io.reactivex.Observable;

/**
 * Loads the channel screen's options from the app resource "channel_options.json": the one-time
 * showcase ({"showcase": {"title": "...", "text": "..."}}), absent when the file has none. A file
 * that cannot be read is reported and counts as no options. The loaded options are kept across a
 * configuration change through saveState/restoreState.
 */
public class ChannelOptionsLoader {

    static final String FILE_NAME = "channel_options.json";
    private static final String STATE_KEY = "channel_options";

    private final AppResourcesManager appResourcesManager;
    private final ErrorReporter errorReporter;
    private String json;

    public ChannelOptionsLoader(Context context, AppResourcesManager appResourcesManager, ErrorReporter errorReporter) {
        this.appResourcesManager = appResourcesManager;
        this.errorReporter = errorReporter;
    }

    public Observable<Optional<ShowcaseConfig>> load() {
        return Observable.fromCallable(() -> {
            if (json == null) {
                // Reading and reporting are shared with the layout loader, so unreadable text is
                // cached as "" and yields absent.
                json = ChannelConfigLoader.readResource(appResourcesManager, errorReporter, FILE_NAME);
            }
            Options options = json.isEmpty() ? null : new Gson().fromJson(json, Options.class);
            // A file without "showcase", or with the JSON text "null", yields absent.
            return Optional.fromNullable(options != null ? options.showcase : null);
        });
    }

    public void saveState(Bundle bundle) {
        // The text is saved rather than the parsed options, so restoreState spares the file read.
        bundle.putString(STATE_KEY, json);
    }

    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            json = bundle.getString(STATE_KEY);
        }
    }

    /** The file's form. */
    private static class Options {
        /**
         * Gson fills this by field name, so renaming it changes the expected JSON key "showcase".
         */
        ShowcaseConfig showcase;
    }
}
