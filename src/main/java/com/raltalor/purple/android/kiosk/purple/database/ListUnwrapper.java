/*
 * Returns its argument cast to List, so getCategories can use it with flattenAsObservable to emit
 * each category separately.
 */
package com.raltalor.purple.android.kiosk.purple.database;

import io.reactivex.functions.Function;

import java.util.List;

public final class ListUnwrapper implements Function {
    public static final ListUnwrapper INSTANCE = new ListUnwrapper();

    private ListUnwrapper() {
    }

    @Override
    public final Object apply(final Object it) throws Exception {
        return (List<Object>) it;
    }
}
