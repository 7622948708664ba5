package com.raltalor.purple.android.app.purple.web

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import mu.KLogging
import org.json.JSONObject

/** The Gson the bridges read the pages' parameters with and write their answers with. */
val gson = Gson()

/** The page's JSON parameters as a [T], or null when they are not valid JSON. */
inline fun <reified T> String.parseJson(): T? = try {
    // Any JsonParseException, JsonSyntaxException included, yields null instead of reaching the
    // bridge call.
    gson.fromJson(this, T::class.java)
} catch (e: JsonParseException) {
    // Callers must treat null as invalid parameters.
    null
}

/**
 * Base of the web view's JavaScript bridges. A page calls a bridge method with a callback id and
 * gets a promise; the bridge answers it through the page's `PurpleBridge.resolvePromise(id, json)`
 * or `PurpleBridge.rejectPromise(id, {code, message})`, and tells of events through
 * `PurpleBridge.dispatchEvent(name, json)`. A failure is rejected with the code of a
 * [JavascriptApiException], an invalid argument with INVALID_PARAMS and any other with UNKNOWN.
 */
abstract class BaseJavascriptInterface(val webView: WebView) {

    /** Runs the bridge's calls on the main thread until the web view goes. */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Holds the Single subscriptions so onDestroy can drop those still pending.
     */
    private val disposables = CompositeDisposable()

    /**
     * evaluateJavascript must run on the main thread, while bridge methods and Single results may
     * arrive on other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs [block] and resolves the promise with its result as JSON. */
    protected fun CoroutineScope.launchWithResult(callbackId: String, block: suspend () -> Any?): Job = launch {
        // The block's own failures reject the promise; a failure inside resolvePromise is not
        // caught here.
        val result = try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so a cancelled scope stops the coroutine instead of rejecting the promise.
            throw e
        } catch (e: Exception) {
            return@launch rejectPromise(callbackId, e)
        }
        // A null result becomes JSON null, so the promise resolves with null.
        resolvePromise(callbackId, gson.toJson(result))
    }

    /** Runs [block] and resolves the promise without a value. */
    protected fun CoroutineScope.launchWithoutResult(callbackId: String, block: suspend () -> Unit): Job =
        launchWithResult(callbackId) { block(); null }

    /**
     * Resolves the promise with the Single's value; a failure is answered by [mapErrors] where
     * given, else rejected.
     */
    protected fun <T : Any> Single<T>.evaluate(callbackId: String, mapErrors: Function<Throwable, T>? = null) {
        // Added to the composite so onDestroy can drop it; an answer arriving after that never
        // reaches the page.
        disposables.add(subscribe(
            { resolvePromise(callbackId, gson.toJson(it)) },
            { error ->
                if (mapErrors != null) resolvePromise(callbackId, gson.toJson(mapErrors.apply(error)))
                else rejectPromise(callbackId, error)
            }
        ))
    }

    /**
     * The id is quoted as a JS string literal; json goes in as is, so it must already be valid
     * JSON.
     */
    fun resolvePromise(callbackId: String, json: String) =
        evaluate("PurpleBridge.resolvePromise(${JSONObject.quote(callbackId)}, $json)")

    /**
     * Logs, then rejects with the mapped code: a JavascriptApiException keeps its code, an
     * IllegalArgumentException becomes INVALID_PARAMS.
     */
    fun rejectPromise(callbackId: String, error: Throwable) {
        logger.warn(error) { "Bridge call $callbackId failed" }
        rejectPromise(callbackId, ErrorMapper.toJson(ErrorMapper.fromThrowable(error)))
    }

    /** Rejects the promise with the error as JSON. */
    fun rejectPromise(callbackId: String, json: String) =
        evaluate("PurpleBridge.rejectPromise(${JSONObject.quote(callbackId)}, $json)")

    fun dispatchEvent(name: String, json: String) =
        evaluate("PurpleBridge.dispatchEvent(${JSONObject.quote(name)}, $json)")

    /** Runs the script on the main thread, whether or not the web view is shown yet. */
    private fun evaluate(script: String) {
        mainHandler.post { webView.evaluateJavascript(script, null) }
    }

    /** The web view is paused: its page is not shown. */
    open fun onPause() {}

    /** Stops the calls still running: the web view is gone. */
    open fun onDestroy() {
        // Cancelling ends the running coroutines and clearing drops pending Singles; neither
        // answers its promise afterwards.
        scope.cancel()
        disposables.clear()
    }

    companion object : KLogging()
}
