/*
 * An Rx mapping step that reports each emitted list to PurpleKioskContext.onDataUpdated and passes
 * the same list on unchanged, through one shared instance.
 */
package com.raltalor.purple.android.kiosk.purple;

import io.reactivex.functions.Function;

import java.util.List;

public final class ListPostProcessor implements Function<List, List> {

    public static final ListPostProcessor INSTANCE = new ListPostProcessor();

    private ListPostProcessor() {
    }

    @Override
    public List apply(
        final List issues
    ) throws Exception {
        PurpleKioskContext.onDataUpdated(issues);
        return issues;
    }
}
