// Stand-in for the review-ktx suspend extensions of Play Core (com.google.android.play:review-ktx),
// which the registry does not serve: they await the real review library's tasks.
package com.google.android.play.core.ktx

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Requests a [ReviewInfo] for the review flow, suspending until it is there. */
suspend fun ReviewManager.requestReview(): ReviewInfo = requestReviewFlow().await()

/** Launches the review flow, suspending until it has finished. */
suspend fun ReviewManager.launchReview(activity: Activity, reviewInfo: ReviewInfo) {
    launchReviewFlow(activity, reviewInfo).await()
}

private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { task ->
        val exception = task.exception
        if (task.isCanceled) {
            continuation.cancel()
        } else if (exception != null) {
            continuation.resumeWithException(exception)
        } else {
            continuation.resume(task.result)
        }
    }
}
