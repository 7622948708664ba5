package com.raltalor.purple.android.kiosk.purple.purchases;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view's layout width, as an animatable property.
 */
class WidthProperty extends Property<View, Integer> {

    WidthProperty() {
        // "width" is only the property's name. The value is the layout params' width, which can be
        // a negative MATCH_PARENT or WRAP_CONTENT.
        super(Integer.class, "width");
    }

    @Override
    public Integer get(final View view) {
        // The view must already have layout params.
        return view.getLayoutParams().width;
    }

    @Override
    public void set(final View view, final Integer width) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only a new width lays the view out again (the purchase screen sets it on every layout).
        if (params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }
}
