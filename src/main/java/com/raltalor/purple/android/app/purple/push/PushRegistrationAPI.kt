package com.raltalor.purple.android.app.purple.push

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The backend's push registration: the device's push token and its tags.
 */
interface PushRegistrationAPI {

    /**
     * Both fields go form-encoded in the POST body; the tags travel as one string.
     */
    @FormUrlEncoded
    @POST("push/register")
    fun registerDevice(@Field("token") token: String, @Field("tags") tags: String): Call<ResponseBody>
}
