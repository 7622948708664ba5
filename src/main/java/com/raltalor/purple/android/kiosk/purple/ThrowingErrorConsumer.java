/*
 * Singleton RxJava error consumer that passes each error to KioskSynchronizer.rethrowError, for
 * use as an onError callback.
 */
package com.raltalor.purple.android.kiosk.purple;

import io.reactivex.functions.Consumer;

public final class ThrowingErrorConsumer implements Consumer<Throwable> {

    public static final ThrowingErrorConsumer INSTANCE = new ThrowingErrorConsumer();

    private ThrowingErrorConsumer() {

    }

    @Override
    public final void accept(final Throwable throwable) throws Exception {
        KioskSynchronizer.rethrowError(throwable);
    }

}
