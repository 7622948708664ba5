/*
 * Parameters are added by chaining putParameter, and the map is handed out live rather than
 * copied, so every caller and service sees the same contents.
 */
package com.raltalor.purple.android.app.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Something to track: a name, which the tracking config routes by, and the parameters that go
 * with it.
 */
public abstract class TrackingEvent {

    private final String name;

    /**
     * Insertion order is kept, and null values are kept too; putting a key again replaces its
     * value but leaves it in its first place.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    protected TrackingEvent(@NonNull final String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public TrackingEvent putParameter(@NonNull final String key, @Nullable final Object value) {
        parameters.put(key, value);
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + name + ", parameters=" + parameters + "]";
    }
}
