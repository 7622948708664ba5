/*
 * Error consumer that hands the received Throwable to KioskSynchronizer.rethrowError, which throws
 * it wrapped in a RuntimeException; used when deleting outdated promo content.
 */
package com.raltalor.purple.android.kiosk.purple;

import io.reactivex.functions.Consumer;

public final class RethrowingErrorConsumer implements Consumer {
	public static final RethrowingErrorConsumer INSTANCE = new RethrowingErrorConsumer();

	private RethrowingErrorConsumer() {
	}

	@Override
	public void accept(Object t) throws Exception {
		KioskSynchronizer.rethrowError((Throwable) t);
	}
}
