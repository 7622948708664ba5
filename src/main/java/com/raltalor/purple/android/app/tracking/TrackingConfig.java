package com.raltalor.purple.android.app.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The tracking config (tracking_config.json): one {@link TrackingServiceConfig} per service config
 * key, plus the "default" entry that every service starts from.
 */
public class TrackingConfig {

    private final Map<String, TrackingServiceConfig> serviceConfigs;

    /** An empty config: nothing is tracked. */
    public TrackingConfig() {
        // Collections.emptyMap cannot be changed, so writes to this config's map throw.
        this(Collections.<String, TrackingServiceConfig>emptyMap());
    }

    private TrackingConfig(@NonNull final Map<String, TrackingServiceConfig> serviceConfigs) {
        this.serviceConfigs = serviceConfigs;
    }

    @NonNull
    public Map<String, TrackingServiceConfig> getServiceConfigs() {
        return serviceConfigs;
    }

    /** A config from the parsed JSON; a null map (empty file) gives an empty config. */
    @NonNull
    public static TrackingConfig fromMap(@Nullable final Map<String, TrackingServiceConfig> serviceConfigs) {
        // The map is copied, so later changes to the caller's map do not reach the config. Null
        // gives the empty config.
        return serviceConfigs == null ? new TrackingConfig() : new TrackingConfig(new HashMap<>(serviceConfigs));
    }

    /**
     * The JSON's type for Gson: service config key to service config.
     */
    public static class TrackingConfigTypeToken extends TypeToken<Map<String, TrackingServiceConfig>> {
    }
}
