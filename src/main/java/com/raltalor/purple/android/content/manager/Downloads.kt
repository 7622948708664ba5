package com.raltalor.purple.android.content.manager

import androidx.core.os.OperationCanceledException
import com.raltalor.purple.android.content.DownloadException
import com.raltalor.xar.XarEntry
import kotlinx.coroutines.delay
import java.text.Normalizer
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [block] up to [times] times until it succeeds, waiting a little longer before each retry;
 * rethrows the last error. Cancels (of the coroutine or of the download) are not retried.
 */
suspend fun <T> retry(times: Int, block: suspend () -> T): T {
    // With [times] at 3, it waits 300 ms after the first failure and 600 ms after the second, then
    // rethrows the third. A [times] of 1 or less runs the block once.
    var attempt = 1
    while (true) {
        try {
            return block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: OperationCanceledException) {
            throw e
        } catch (e: Exception) {
            if (attempt >= times) throw e
            delay(RETRY_DELAY_MILLIS * attempt++)
        }
    }
}

private const val RETRY_DELAY_MILLIS = 300L

/**
 * The path of an archive entry in its package folder: the bundle's id, then the entry's path,
 * NFKC-normalised as file lookups are.
 */
fun XarEntry.getFileName(bundleId: String): String = Normalizer.normalize("$bundleId/$name", Normalizer.Form.NFKC)

/** The error beneath the DownloadExceptions wrapping it. */
fun Throwable.unwrapCause(): Throwable {
    var error = this
    // A DownloadException without a cause is returned as it is.
    while (error is DownloadException) error = error.cause ?: break
    return error
}
