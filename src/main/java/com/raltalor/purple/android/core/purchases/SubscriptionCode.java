package com.raltalor.purple.android.core.purchases;

import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * A subscription code the user entered; codes are equal when their text is.
 */
public final class SubscriptionCode {

    /** The type of a stored set of codes, for Gson. */
    public static final Type SET_TYPE = new TypeToken<Set<SubscriptionCode>>() {
    }.getType();

    private final String code;

    /**
     * The text must not be null, because equals, hashCode and compareTo all dereference it.
     */
    public SubscriptionCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by text, case included, so a Set<SubscriptionCode> keeps one entry per text.
        return o instanceof SubscriptionCode && code.equals(((SubscriptionCode) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }

    /** Stores a code as its text. */
    public static final class SubscriptionCodeAdapter extends TypeAdapter<SubscriptionCode> {
        @Override
        public void write(JsonWriter out, SubscriptionCode value) throws IOException {
            // Written as a bare JSON string, not an object, so read expects a string as well.
            out.value(value.code);
        }

        @Override
        public SubscriptionCode read(JsonReader in) throws IOException {
            // A JSON null, object or array makes nextString throw, so stored sets must hold plain
            // strings.
            return new SubscriptionCode(in.nextString());
        }
    }

    /** Orders codes by their text. */
    public static final class SubscriptionCodeComparator implements java.util.Comparator<SubscriptionCode> {
        @Override
        public int compare(SubscriptionCode a, SubscriptionCode b) {
            // Plain String order is case-sensitive, so "B" sorts before "a".
            return a.code.compareTo(b.code);
        }
    }
}
