package com.raltalor.purple.android.app.purple.web.jsbridge;

import io.reactivex.functions.Function;

import java.util.List;

// Returns the list unchanged so it can be flattened into its elements.
public final class ListPassthroughFunction implements Function {

    /**
     * Stateless, so one shared instance is enough.
     */
    public static final ListPassthroughFunction INSTANCE = new ListPassthroughFunction();

    private ListPassthroughFunction() {
    }

    @Override
    public final Object apply(Object t) throws Exception {
        return (List) t;
    }
}
