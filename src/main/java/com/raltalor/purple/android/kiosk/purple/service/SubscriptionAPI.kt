package com.raltalor.purple.android.kiosk.purple.service

import com.raltalor.purple.android.kiosk.purple.model.network.SubscriptionResponse
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap

/** The subscription server: checks a store receipt, subscription codes or the entitlement receipt. */
interface SubscriptionAPI {

    /**
     * The Response keeps the HTTP status, so a 402 or 403 reaches the caller as a response, not as
     * an error.
     */
    @GET("subscription")
    fun checkSubscriptionStatus(@QueryMap parameters: Map<String, String>): Single<Response<SubscriptionResponse>>
}
