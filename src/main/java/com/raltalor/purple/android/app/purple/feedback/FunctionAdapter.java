package com.raltalor.purple.android.app.purple.feedback;

import io.reactivex.functions.Function;

import kotlin.jvm.functions.Function1;

/**
 * Reusable adapter class to convert kotlin functions to functional interfaces in Java.
 */
final class FunctionAdapter<T, R> implements Function<T, R> {

    private final Function1 function;

    /**
     * The function is expected to take one argument of type T and return an R; the cast in apply
     * is unchecked.
     */
    FunctionAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public final R apply(final T t) {
        return (R) function.invoke(t);
    }
}
