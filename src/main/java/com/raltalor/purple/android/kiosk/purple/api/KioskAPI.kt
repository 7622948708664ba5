package com.raltalor.purple.android.kiosk.purple.api

import com.raltalor.purple.android.kiosk.purple.model.network.KioskResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap

/** The kiosk server: the whole kiosk in one answer. */
interface KioskAPI {

    /**
     * Every map entry goes out as a query parameter on the path "kiosk", relative to the base URL.
     */
    @GET("kiosk")
    fun getKiosk(@QueryMap parameters: Map<String, String>): Call<KioskResponse>
}
