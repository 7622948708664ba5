// STAND-IN for the entitlement (sign-in) service, which cannot be had here. It checks the user's
// name and password at the stub server's login endpoint, which answers an access token for any
// non-empty name and password, and signs the user out there. It grants no entitlement: no
// receipt is ever issued, so paid content stays locked.
package com.raltalor.purple.android.kiosk.entitlement

import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/** The entitlement service's sign-in, at the server under [baseUrl]. */
class SignInService(private val baseUrl: String, private val client: OkHttpClient = OkHttpClient()) {

    /** Signs the user in: the access token, or null if the service refuses the name and password. */
    fun signIn(username: String, password: String): String? {
        val form = FormBody.Builder().add("username", username).add("password", password).build()
        client.newCall(Request.Builder().url(baseUrl + "entitlement/login").post(form).build()).execute().use { response ->
            if (response.code == 401) return null
            if (!response.isSuccessful) throw IOException("Sign-in failed: ${response.code}")
            return JsonParser.parseString(response.body!!.string()).asJsonObject["token"].asString
        }
    }

    /** Ends the session of the token at the service. */
    fun signOut(token: String) {
        val request = Request.Builder().url(baseUrl + "entitlement/logout")
            .header("Authorization", "Token $token").post(FormBody.Builder().build()).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Sign-out failed: ${response.code}")
        }
    }

    /** The user's entitlement receipt: none, this service grants no entitlement. */
    fun receipt(token: String): String? = null
}
