/*
 * Builds a running stub server on one temporary data directory, together with real app parts wired
 * to it: configuration, shared-preference storage, a URL builder and an OkHttp client whose
 * interceptor applies that builder. Connectivity is a fake that answers with the mutable connected
 * flag. Tests get an AppStatusRepository on the same client from repository(), rewrite the stub's
 * status file with answer(), read it with updateUrl() and block on Rx results with await(). The
 * caller must stop stub when it is done.
 */
package com.raltalor.purple.android.app.purple.status

import android.app.Application
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raltalor.purple.android.app.AppLifecycle
import com.raltalor.purple.android.app.purple.RequestUrlInterceptor
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.commons.connectivity.ConnectivityListener
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor
import com.raltalor.purple.android.commons.network.PurpleManagerRequestUrlBuilder
import com.raltalor.purple.android.internal.persistence.PersistentDataServiceImpl
import com.raltalor.purple.stub.StubServer
import io.reactivex.Single
import java.io.File
import java.nio.file.Files
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The stub server on a copy of stubs/data, and the app's status and resources pieces wired to it. */
class StatusFixture(dataDir: File) {

    val app: Application = RuntimeEnvironment.getApplication()
    val stub: StubServer
    /**
     * Read on each isConnected call, so a test can flip it at any time.
     */
    var connected = true
    val connectivity = object : ConnectivityMonitor {
        override fun isConnected() = connected
        // Listeners are dropped, so flipping connected notifies no one. Only later isConnected
        // calls see the change.
        override fun addListener(listener: ConnectivityListener) {}
        override fun removeListener(listener: ConnectivityListener) {}
    }
    val config = AppConfigurationManager(app)
    val preferences = PersistentDataServiceImpl(app.resources, app.getSharedPreferences("status_test", 0))
    val urlBuilder = PurpleManagerRequestUrlBuilder(app, config.getAppId(), config.getReleaseMode(), config.getAppToken(), object : AppLifecycle {})
    /**
     * Every request sent through this client passes RequestUrlInterceptor with the shared
     * urlBuilder.
     */
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(RequestUrlInterceptor(urlBuilder)).build()
    /**
     * The stub's copy of the status answer, which both answer and updateUrl read.
     */
    private val statusFile = File(dataDir, "status/status.json")

    init {
        // The data is copied before the server starts, so the stub serves only this copy and tests
        // edit only this copy. The relative path resolves against the test working directory.
        File("stubs/data").copyRecursively(dataDir)
        stub = StubServer.start(StubServer.DEFAULT_PORT, dataDir.toPath())
    }

    /**
     * Builds a new repository on each call, using the same client and base URL as the other parts.
     */
    fun repository() = AppStatusRepository(
        app, config, connectivity, preferences,
        Retrofit.Builder().baseUrl(config.getBaseUrl()).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(AppStatusAPI::class.java)
    )

    /** Makes the stub answer the status check with this code. */
    fun answer(code: Int) {
        // Reads the whole JSON, sets code and writes it all back, so the other fields are kept.
        val status = JsonParser.parseString(statusFile.readText()).asJsonObject
        status.addProperty("code", code)
        Files.writeString(statusFile.toPath(), status.toString())
    }

    /**
     * Fails if the file has no updateUrl field, because the lookup returns null.
     */
    fun updateUrl(): String = (JsonParser.parseString(statusFile.readText()) as JsonObject)["updateUrl"].asString

    /** Waits for the single, running the main looper, where the app's tasks deliver. */
    fun <T : Any> await(single: Single<T>): T {
        val observer = single.test()
        val deadline = System.currentTimeMillis() + 10_000
        // Loops until a value or an error arrives or 10 seconds pass. Each round idles the main
        // looper so posted work runs, and the 10 ms sleep gives background threads time.
        while (observer.valueCount() == 0 && observer.errorCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // On an error the assertion fails. On a timeout there is no value, and single() throws.
        return observer.assertNoErrors().values().single()
    }
}
