/*
 * STAND-IN for androidx.lifecycle:lifecycle-reactivestreams-ktx, which the Maven registry here does
 * not serve: only what the app calls, written from its callers. A LiveData that subscribes to the
 * publisher while it has active observers and posts each value; errors end the stream.
 */
package androidx.lifecycle

import java.util.concurrent.atomic.AtomicReference
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/** The publisher's values as LiveData, subscribed while the LiveData is active. */
fun <T> Publisher<T>.toLiveData(): LiveData<T> = PublisherLiveData(this)

private class PublisherLiveData<T>(private val publisher: Publisher<T>) : LiveData<T>() {

    private val subscription = AtomicReference<Subscription?>()

    override fun onActive() {
        publisher.subscribe(object : Subscriber<T> {
            override fun onSubscribe(s: Subscription) {
                if (subscription.compareAndSet(null, s)) s.request(Long.MAX_VALUE) else s.cancel()
            }

            override fun onNext(item: T) = postValue(item)

            override fun onError(t: Throwable) {
                subscription.set(null)
            }

            override fun onComplete() {
                subscription.set(null)
            }
        })
    }

    override fun onInactive() {
        subscription.getAndSet(null)?.cancel()
    }
}
