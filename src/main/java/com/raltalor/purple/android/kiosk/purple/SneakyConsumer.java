/*
 * Lets an Rx error callback rethrow any Throwable, checked exceptions included, without declaring
 * them, after passing it to KioskErrorHandler.rethrow.
 */
package com.raltalor.purple.android.kiosk.purple;

import io.reactivex.functions.Consumer;

/**
 * A consumer which hands the received error to
 * {@link KioskErrorHandler#rethrow(Throwable)}.
 */
public final class SneakyConsumer implements Consumer<Throwable> {

    public static final SneakyConsumer INSTANCE = new SneakyConsumer();

    private SneakyConsumer() {
        // prevent instantiation outside this file
    }

    @Override
    public void accept(
        final Throwable throwable
    ) {
        try {
            KioskErrorHandler.rethrow(throwable);
            // Reached only if rethrow returns normally. The NullPointerException raised here is
            // caught and thrown on like any other Throwable.
            throw null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
        final Throwable t
    ) throws T {
        // Type erasure makes the cast to T unchecked at runtime, so the given Throwable is thrown
        // unchanged whether it is checked or not.
        throw (T) t;
    }
}
