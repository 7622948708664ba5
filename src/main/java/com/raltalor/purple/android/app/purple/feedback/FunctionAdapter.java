package com.raltalor.purple.android.app.purple.feedback;

import io.reactivex.h0.o_2;

import kotlin.z.c.l_2;

/**
 * Reusable adapter class to convert kotlin functions to functional interfaces in Java.
 */
final class FunctionAdapter<T, R> implements o_2<T, R> {

    private final l_2 function;

    /**
     * The function is expected to take one argument of type T and return an R; the cast in apply
     * is unchecked.
     */
    FunctionAdapter(l_2 function) {
        this.function = function;
    }

    @Override
    public final R apply(final T t) {
        return (R) function.invoke(t);
    }
}
