package com.raltalor.purple.android.kiosk.purple.util;

import java.util.Date;

public final class Iso8601Kt {
    // Parses the ISO-8601 text and converts it to epoch milliseconds.
    public static final Date parseAsIso8601(String text) {
        // Throws if the text is null, before any parsing is attempted.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "text");
        return new Date(org.threeten.bp.OffsetDateTime.parse(text).toInstant().toEpochMilli());
    }
}
