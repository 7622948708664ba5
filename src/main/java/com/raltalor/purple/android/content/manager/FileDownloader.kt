package com.raltalor.purple.android.content.manager

import androidx.core.os.CancellationSignal
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Downloads one file over HTTP into a destination file, reporting the bytes to a [Tachometer]. A
 * partial file of a known size is resumed with a range request; a cancelled signal stops the
 * transfer and ends it as cancelled.
 */
class FileDownloader(private val httpClient: OkHttpClient, private val tachometer: Tachometer) {

    /** How a download ended: successful, cancelled, or failed with the server's answer. */
    data class Result(
        val isSuccessful: Boolean,
        val isCancelled: Boolean,
        val responseCode: Int,
        val responseMessage: String
    )

    fun download(url: HttpUrl, destination: File, size: Long, cancellationSignal: CancellationSignal): Result {
        val present = if (destination.exists()) destination.length() else 0L
        /**
         * Only a partial file is resumed: with size 1000 and 400 bytes present, the request asks
         * for "bytes=400-". A complete or larger file, or an unknown size, is downloaded again
         * from the start.
         */
        val resume = size > 0 && present in 1 until size
        val request = Request.Builder().url(url)
            .apply { if (resume) header("Range", "bytes=$present-") }
            .build()
        val call = httpClient.newCall(request)
        /**
         * Cancelling the call makes execute or the body read throw an IOException, which is turned
         * into a cancelled result below.
         */
        cancellationSignal.setOnCancelListener { call.cancel() }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    return Result(false, false, response.code, response.message)
                }
                // A server that ignores the range answers 200 with the whole file, which then
                // overwrites the partial file instead of being appended.
                val append = resume && response.code == HttpURLConnection.HTTP_PARTIAL
                // Counts the bytes already kept, so the percentage covers the whole file.
                if (append) tachometer.addProgress(present)
                destination.parentFile?.mkdirs()
                FileOutputStream(destination, append).use { output ->
                    ProgressInputStream(response.body!!.byteStream(), tachometer).use { it.copyTo(output) }
                }
                return Result(true, false, response.code, response.message)
            }
        } catch (e: IOException) {
            if (cancellationSignal.isCanceled) return Result(false, true, 0, "Cancelled")
            throw e
        } finally {
            // The listener is detached so that a later cancel does not touch the finished call.
            cancellationSignal.setOnCancelListener(null)
        }
    }
}
