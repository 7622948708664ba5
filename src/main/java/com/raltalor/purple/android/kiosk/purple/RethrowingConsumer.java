/*
 * Error consumer for blockingSubscribe that casts the value to Throwable and throws it wrapped in
 * a RuntimeException.
 */
package com.raltalor.purple.android.kiosk.purple;

import io.reactivex.functions.Consumer;

public final class RethrowingConsumer implements Consumer {
	public static final RethrowingConsumer INSTANCE = new RethrowingConsumer();

	private RethrowingConsumer() {
	}

	@Override
	public void accept(Object t) {
		throw new RuntimeException((Throwable) t);
	}
}
