package com.raltalor.purple.android.content.manager

import androidx.core.os.OperationCanceledException
import com.raltalor.purple.android.commons.network.OfflineException
import com.raltalor.purple.android.content.ForbiddenException
import com.raltalor.purple.android.content.InvalidRequestException
import com.raltalor.purple.android.content.NotEnoughFreeSpaceException
import com.raltalor.purple.android.content.PaymentRequiredException
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause
import com.raltalor.xar.HttpException
import java.io.IOException

/**
 * Maps the errors of a package download: digs the meaningful error out of wrappers, turns HTTP
 * answers into the errors the listeners act on and those into the failure cause the content
 * database records.
 */
object DownloadErrors {

    /**
     * The error a download reports for [e]: an HTTP answer, a cancel, a lack of space or of network
     * found in its causes, else the first I/O error in them, else [e] itself.
     */
    @JvmStatic
    fun mapException(e: Exception): Exception {
        // At most ten links are walked, so a cause chain that loops back cannot run forever.
        val causes = generateSequence<Throwable>(e) { it.cause }.take(MAX_CAUSES).toList()
        // A wanted kind anywhere in the chain wins over an IOException nearer the top.
        return causes.firstOrNull {
            it is HttpException || it is OperationCanceledException || it is NotEnoughFreeSpaceException || it is OfflineException
        } as Exception? ?: causes.firstOrNull { it is IOException } as Exception? ?: e
    }

    /** The error for an HTTP answer: 402 payment required, 403 forbidden, other 4xx not found. */
    @JvmStatic
    fun fromHttpException(e: HttpException): Exception {
        val code = e.response.code()
        // Codes outside 4xx, such as 500, come back as the same HttpException.
        return when {
            code == 402 -> PaymentRequiredException(e.message ?: "Payment required")
            code == 403 -> ForbiddenException(e.message ?: "Forbidden")
            code in 400..499 -> InvalidRequestException(e.message ?: "Invalid request")
            else -> e
        }
    }

    @JvmStatic
    fun createHttpException(code: Int, message: String): HttpException = HttpException(HttpException.Status(code, message))

    /**
     * The specific kinds are matched before IOException, so any of them that is also an
     * IOException keeps its own cause. A cancel maps to UNKNOWN.
     */
    @JvmStatic
    fun getFailureCause(error: Throwable): DownloadFailureCause = when (error) {
        is PaymentRequiredException, is ForbiddenException -> DownloadFailureCause.PAYMENT_REQUIRED
        is InvalidRequestException -> DownloadFailureCause.NOT_FOUND
        is NotEnoughFreeSpaceException -> DownloadFailureCause.INSUFFICIENT_SPACE
        is IOException -> DownloadFailureCause.NETWORK
        else -> DownloadFailureCause.UNKNOWN
    }

    private const val MAX_CAUSES = 10
}
