package com.raltalor.purple.android.app.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One service's entry in the tracking config, read by Gson: per kind (attributes, actions, views,
 * purchases) whether it is enabled and the events by name. An event is tracked only when listed;
 * its own "enabled" wins over its kind's.
 */
public class TrackingServiceConfig {

    /**
     * Boxed, so a key the JSON leaves out stays null and merge can tell "not set" from false. The
     * getters read null as false.
     */
    private Boolean attributesEnabled;
    private Boolean actionsEnabled;
    private Boolean viewsEnabled;
    private Boolean purchasesEnabled;

    /**
     * Null when the JSON leaves the kind out; the getters then answer an empty map.
     */
    private Map<String, EventConfig> attributes;
    private Map<String, EventConfig> actions;
    private Map<String, EventConfig> views;
    private Map<String, EventConfig> purchases;

    public boolean isAttributesEnabled() {
        return Boolean.TRUE.equals(attributesEnabled);
    }

    public boolean isActionsEnabled() {
        return Boolean.TRUE.equals(actionsEnabled);
    }

    public boolean isViewsEnabled() {
        return Boolean.TRUE.equals(viewsEnabled);
    }

    public boolean isPurchasesEnabled() {
        return Boolean.TRUE.equals(purchasesEnabled);
    }

    @NonNull
    public Map<String, EventConfig> getAttributes() {
        return orEmpty(attributes);
    }

    @NonNull
    public Map<String, EventConfig> getActions() {
        return orEmpty(actions);
    }

    @NonNull
    public Map<String, EventConfig> getViews() {
        return orEmpty(views);
    }

    @NonNull
    public Map<String, EventConfig> getPurchases() {
        return orEmpty(purchases);
    }

    /**
     * The default entry overridden by the service's own: each flag the specific entry sets wins, and
     * each event it lists replaces the default's event of that name.
     */
    @NonNull
    public static TrackingServiceConfig merge(@Nullable final TrackingServiceConfig defaultConfig,
                                              @Nullable final TrackingServiceConfig specificConfig) {
        // A missing entry acts as one with nothing set, so merge(null, null) gives a config with
        // every kind disabled and no events.
        final TrackingServiceConfig d = defaultConfig != null ? defaultConfig : new TrackingServiceConfig();
        final TrackingServiceConfig s = specificConfig != null ? specificConfig : new TrackingServiceConfig();
        final TrackingServiceConfig merged = new TrackingServiceConfig();
        // Example: with default actionsEnabled true, a specific false gives false, and a specific
        // left unset gives true.
        merged.attributesEnabled = s.attributesEnabled != null ? s.attributesEnabled : d.attributesEnabled;
        merged.actionsEnabled = s.actionsEnabled != null ? s.actionsEnabled : d.actionsEnabled;
        merged.viewsEnabled = s.viewsEnabled != null ? s.viewsEnabled : d.viewsEnabled;
        merged.purchasesEnabled = s.purchasesEnabled != null ? s.purchasesEnabled : d.purchasesEnabled;
        merged.attributes = merge(d.attributes, s.attributes);
        merged.actions = merge(d.actions, s.actions);
        merged.views = merge(d.views, s.views);
        merged.purchases = merge(d.purchases, s.purchases);
        return merged;
    }

    private static Map<String, EventConfig> merge(@Nullable final Map<String, EventConfig> defaults,
                                                  @Nullable final Map<String, EventConfig> specific) {
        // Events are replaced whole, not field by field. A specific event without "enabled" drops
        // the default event's flag and parameters. The inputs are not changed.
        final Map<String, EventConfig> merged = new HashMap<>(orEmpty(defaults));
        merged.putAll(orEmpty(specific));
        return merged;
    }

    private static <V> Map<String, V> orEmpty(@Nullable final Map<String, V> map) {
        // The empty map cannot be written to, so getter callers must not change what they get.
        return map != null ? map : Collections.<String, V>emptyMap();
    }

    /**
     * One event's config: enabled (null = as its kind) and the parameters the service uses, e.g.
     * the vendor's "name" for a user attribute.
     */
    public static class EventConfig {

        /**
         * Boxed: null means the kind's flag decides.
         */
        private Boolean enabled;

        private Map<String, Object> parameters;

        @Nullable
        public Boolean getEnabled() {
            return enabled;
        }

        @NonNull
        public Map<String, Object> getParameters() {
            return orEmpty(parameters);
        }
    }
}
