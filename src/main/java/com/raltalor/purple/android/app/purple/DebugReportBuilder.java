/*
 * Formats a plain-text diagnostic report in a SpannableStringBuilder, with one "key: value" entry
 * per line. buildReport writes the app name and version, then appends buildDetails. buildDetails
 * adds a base version line and, for each input that is not null, the kiosk debug info, the merged
 * activity-callback metadata and each tracking service's version.
 */
package com.raltalor.purple.android.app.purple;

import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltalor.purple.android.app.tracking.TrackingService;
import com.raltalor.purple.android.component.BaseActivityCallbacks;
import com.raltalor.purple.android.core.KioskContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DebugReportBuilder {

    /**
     * Resolved once when the class loads and reused after every line that is appended.
     */
    private static final String lineSeparator = getLineSeparator();

    private DebugReportBuilder() {
        // hidden constructor
    }

    /**
     * Writes each entry as "key: value" followed by the line separator, in the map's own iteration
     * order; an empty map appends nothing.
     */
    public static void appendMap(final SpannableStringBuilder sb, final Map<String, String> map) {
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue());
            sb.append(lineSeparator);
        }
    }

    public static CharSequence buildDetails(@NonNull final Context context,
                                            @Nullable final KioskContext kioskContext,
                                            @Nullable final List<BaseActivityCallbacks> baseActivityCallbacks,
                                            @Nullable final List<TrackingService> trackingServices) {
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        final String appName = context.getString(StringResources.base_version);
        final String appVersion = context.getString(StringResources.base_build);
        // For example, base_version "X" and base_build "Y" produce the line "Base: X (Y)".
        sb.append(String.format("Base: %s (%s)", appName, appVersion));
        sb.append(lineSeparator);
        if (kioskContext != null) {
            final Map<String, String> appInfo = kioskContext.getDebugInfo();
            appendMap(sb, appInfo);
        }
        if (baseActivityCallbacks != null) {
            // Metadata from all callbacks is merged into one map, so when two callbacks report the
            // same key, the later one in the list wins. The order of the resulting lines follows
            // HashMap and is not fixed.
            final Map<String, String> allMetaMap = new HashMap<>(baseActivityCallbacks.size());
            for (final BaseActivityCallbacks baseActivityCallback : baseActivityCallbacks) {
                final Map<String, String> metadata = baseActivityCallback.getMetadata();
                allMetaMap.putAll(metadata);
            }
            appendMap(sb, allMetaMap);
        }
        if (trackingServices != null) {
            // Entries are keyed by service name, so if two services share a name, only the last
            // one's version is kept.
            final Map<String, String> allTrackingVersions = new HashMap<>(trackingServices.size());
            for (final TrackingService trackingService : trackingServices) {
                final String name = trackingService.getName();
                final String versionInfo = trackingService.getVersionInfo();
                allTrackingVersions.put(name, versionInfo);
            }
            appendMap(sb, allTrackingVersions);
        }
        return sb;
    }

    private static String getLineSeparator() {
        // System.lineSeparator() exists from API 19 (KITKAT) on; older devices read the same value
        // from the line.separator system property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return System.lineSeparator();
        } else {
            return System.getProperty("line.separator");
        }
    }

    public static CharSequence buildReport(@NonNull final Context context,
                                           @Nullable final KioskContext kioskContext,
                                           @Nullable final List<BaseActivityCallbacks> baseActivityCallbacks,
                                           @Nullable final List<TrackingService> trackingServices) {
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(context.getString(StringResources.app_name));
        sb.append(": ");
        sb.append(context.getString(StringResources.app_version));
        sb.append(lineSeparator);
        sb.append(buildDetails(context, kioskContext, baseActivityCallbacks, trackingServices));
        return sb;
    }
}
