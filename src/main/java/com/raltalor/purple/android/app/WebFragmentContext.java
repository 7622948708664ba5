/*
 * Carries a web screen's metadata through a Parcel as one Bundle: writeToParcel writes the bundle
 * whole and CREATOR reads it back into a new instance, so the metadata is all that survives
 * parceling.
 */
package com.raltalor.purple.android.app;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * What a web screen is shown with besides its URL: metadata (string values by key) that the page
 * can read through JavaScript.
 */
public class WebFragmentContext implements Parcelable {

    public static final Creator<WebFragmentContext> CREATOR = new Creator<WebFragmentContext>() {
        @Override
        public WebFragmentContext createFromParcel(final Parcel in) {
            return new WebFragmentContext(in.readBundle(WebFragmentContext.class.getClassLoader()));
        }

        @Override
        public WebFragmentContext[] newArray(final int size) {
            return new WebFragmentContext[size];
        }
    };

    /**
     * getMetadata returns this bundle itself, not a copy, so callers change this instance's
     * metadata directly.
     */
    private final Bundle metadata;

    /**
     * Starts with an empty bundle, so getMetadata never returns null.
     */
    public WebFragmentContext() {
        this(new Bundle());
    }

    public WebFragmentContext(@NonNull final Bundle metadata) {
        this.metadata = metadata;
    }

    @NonNull
    public Bundle getMetadata() {
        return metadata;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeBundle(metadata);
    }
}
