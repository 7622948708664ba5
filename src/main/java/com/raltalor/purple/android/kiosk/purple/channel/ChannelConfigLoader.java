package com.raltalor.purple.android.kiosk.purple.channel;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.raltalor.purple.android.app.AppResourcesManager;
import com.raltalor.purple.android.app.errors.ErrorReporter;

import java.io.File;

import io.reactivex.Observable;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Loads the channel screen's layout config from the app resource "channel_layout.json"
 * ({"portrait": {...}, "landscape": {...}}, each with showNavigationArrows, showPageIndicator and
 * pageIndicatorPosition). Without the file every setting keeps its default; a file that cannot be
 * read is reported and the defaults are used. The loaded config is kept across a configuration
 * change through saveState/restoreState.
 */
public class ChannelConfigLoader {

    static final String FILE_NAME = "channel_layout.json";
    private static final String STATE_KEY = "channel_layout";

    private final AppResourcesManager appResourcesManager;
    private final ErrorReporter errorReporter;
    /**
     * Null until the first read. "" means no usable file, and it is kept, so the resource is not
     * looked up again.
     */
    private String json;

    public ChannelConfigLoader(Context context, AppResourcesManager appResourcesManager, ErrorReporter errorReporter) {
        this.appResourcesManager = appResourcesManager;
        this.errorReporter = errorReporter;
    }

    public Observable<ChannelLayout> load() {
        return Observable.fromCallable(() -> {
            // Read once per instance; after restoreState the saved text is used instead of the
            // file.
            if (json == null) {
                json = readResource(appResourcesManager, errorReporter, FILE_NAME);
            }
            // Keys the file leaves out keep the field defaults, because Gson builds ChannelLayout
            // through its no-arg constructor. JSON text "null" parses to null and also falls back
            // to the defaults.
            ChannelLayout layout = json.isEmpty() ? null : new Gson().fromJson(json, ChannelLayout.class);
            return layout != null ? layout : new ChannelLayout();
        });
    }

    public void saveState(Bundle bundle) {
        // A null text is saved as null, so restoring before any load still reads the file later.
        bundle.putString(STATE_KEY, json);
    }

    public void restoreState(Bundle bundle) {
        // A null bundle, as on a first start, leaves the cached text as it is.
        if (bundle != null) {
            json = bundle.getString(STATE_KEY);
        }
    }

    /** The resource file's text, or "" when there is none or it cannot be read (reported). */
    static String readResource(AppResourcesManager appResourcesManager, ErrorReporter errorReporter, String fileName) {
        File file = appResourcesManager.findResourceFile(fileName);
        if (file == null) {
            return "";
        }
        try {
            String text = FilesKt.readText(file, Charsets.UTF_8);
            // This parse only checks that the text is JSON, so broken text is reported here and
            // cached as "" instead of failing every load.
            new Gson().fromJson(text, Object.class);
            return text;
        } catch (Exception e) {
            errorReporter.report(new ErrorReporter.FileReadError(fileName, e));
            return "";
        }
    }
}
