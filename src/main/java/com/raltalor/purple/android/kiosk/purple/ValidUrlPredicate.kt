package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.util.url.isValidUrl
import io.reactivex.functions.Predicate

/**
 * A predicate that accepts the urls for which [isValidUrl] holds.
 */
object ValidUrlPredicate : Predicate<String> {
    /**
     * Lets an RxJava filter drop the strings isValidUrl rejects.
     */
    override fun test(url: String): Boolean = isValidUrl(url)
}
