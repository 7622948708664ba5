/*
 * Decides when to ask for an in-app Play review, based on the number of foreground sessions and
 * the days elapsed, both persisted. The thresholds are read once at construction. If rating is
 * disabled, no sessions are counted and shouldShowDialog always returns false. A change of app
 * version wipes the session count and last-shown time and restarts the day clock. shouldShowDialog
 * has a side effect: when it returns true it stamps the last-shown time and zeroes the session
 * count, so later checks use the repeat thresholds.
 */
package com.raltalor.purple.android.app.purple.rating

import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.raltalor.purple.android.app.lifecycle.AppLifecycleEvent
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.internal.persistence.PersistentDataService
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RatingManager @Inject constructor(
    private val persistentDataService: PersistentDataService,
    appConfigurationManager: AppConfigurationManager,
    appLifecycleService: AppLifecycleService
) {
    private val ratingEnabled: Boolean
    private val initialDaysThreshold: Int
    private val repeatDaysThreshold: Int
    private val initialSessionsThreshold: Int
    private val repeatSessionsThreshold: Int
    private val appVersion: String

    init {
        ratingEnabled = appConfigurationManager.isRatingEnabled()
        initialDaysThreshold = appConfigurationManager.getRatingInitialDaysThreshold()
        repeatDaysThreshold = appConfigurationManager.getRatingRepeatDaysThreshold()
        initialSessionsThreshold = appConfigurationManager.getRatingInitialSessionsThreshold()
        repeatSessionsThreshold = appConfigurationManager.getRatingRepeatSessionsThreshold()
        appVersion = appConfigurationManager.getAppVersion()

        // When disabled, the version reset and the session counting are both skipped, so the
        // stored values stay untouched.
        if (ratingEnabled) {
            resetIfVersionChanged()

            // Each Foreground event adds one session; subscribeOn moves the subscription work onto
            // the io scheduler.
            appLifecycleService
                .observeEvents()
                .subscribeOn(Schedulers.io())
                .filter(ForegroundFilter)
                .subscribe { incrementSessions() }
        }
    }

    private fun resetIfVersionChanged() {
        // On first run the stored version is null and differs from appVersion, so the first launch
        // also starts the clock at now.
        if (persistentDataService.getString(RATING_PREF_VERSION, null) != appVersion) {
            persistentDataService.remove(RATING_PREF_SESSIONS)
            persistentDataService.remove(RATING_PREF_LAST_SHOWN)
            persistentDataService.putString(RATING_PREF_VERSION, appVersion)
            persistentDataService.putLong(RATING_PREF_FIRST_START, System.currentTimeMillis())
        }
    }

    private val isDaysThresholdMet: Boolean
        get() {
            val lastShown = persistentDataService.getLong(RATING_PREF_LAST_SHOWN, 0)
            // A last-shown value of 0 means no prompt since the last reset, so days are counted
            // from first start against the initial threshold. A missing first-start value defaults
            // to now and gives 0 days.
            return if (lastShown == 0L) {
                daysSince(
                    since = persistentDataService.getLong(
                        key = RATING_PREF_FIRST_START,
                        defaultValue = System.currentTimeMillis()
                    )
                ) > initialDaysThreshold
            } else {
                daysSince(since = lastShown) > repeatDaysThreshold
            }
        }

    private fun daysSince(since: Long): Int {
        val now = System.currentTimeMillis()
        val difference = now - since
        // The result rounds up to whole days: a 36-hour difference is 1.5, which gives 2. Any
        // difference over zero up to 24 hours gives 1. The comparisons are strict, so an initial
        // threshold of 3 needs 4.
        return Math.ceil(difference / TimeUnit.DAYS.toMillis(1).toDouble()).toInt()
    }

    private fun incrementSessions() {
        // A missing count starts at 0, so the first foreground event stores 1.
        val sessions = persistentDataService.getInt(RATING_PREF_SESSIONS, 0)
        persistentDataService.putInt(RATING_PREF_SESSIONS, sessions + 1)
    }

    private val isSessionThresholdMet: Boolean
        get() {
            val lastShown = persistentDataService.getLong(RATING_PREF_LAST_SHOWN, 0)
            val sessions = persistentDataService.getInt(RATING_PREF_SESSIONS, 0)

            return if (lastShown == 0L) {
                // The comparison is strict, so with a threshold of 5 the sixth counted session is
                // the first to pass.
                sessions > initialSessionsThreshold
            } else {
                sessions > repeatSessionsThreshold
            }
        }

    fun launchReview(activity: AppCompatActivity) {
        logger.debug { "launchReview" }

        // launchWhenResumed waits until the activity is at least resumed and drops the work if it
        // is destroyed. requestReview and launchReview suspend until Play answers.
        activity.lifecycleScope.launchWhenResumed {
            try {
                val manager = ReviewManagerFactory.create(activity)
                val request: ReviewInfo = manager.requestReview()
                manager.launchReview(activity, request)
            } catch (e: Exception) {
                // No Play Store on the device, no network or any other failed request: no review,
                // and no crash.
                logger.warn(e) { "launchReview failed" }
            }
        }
    }

    fun launchReviewIfNeeded(activity: AppCompatActivity) {
        logger.debug { "launchReviewIfNeeded" }

        // The check already records the prompt as shown, even if the review request later fails.
        if (shouldShowDialog()) {
            launchReview(activity)
        }
    }

    @VisibleForTesting
    fun shouldShowDialog(): Boolean {
        logger.debug { "shouldShowDialog" }

        if (ratingEnabled) {
            logger.debug { "shouldShowDialog -> enabled" }

            // Both values are read before the test, not short-circuited, so the log line below
            // always shows both.
            val isSessionThresholdMet = isSessionThresholdMet
            val isDaysThresholdMet = isDaysThresholdMet

            logger.debug { "shouldShowDialog -> sessions: $isSessionThresholdMet, days: $isDaysThresholdMet" }

            if (isSessionThresholdMet && isDaysThresholdMet) {
                logger.debug { "shouldShowDialog -> both critera met" }

                // This resets the counters for the next cycle: a non-zero last-shown switches both
                // checks to the repeat thresholds.
                persistentDataService.putLong(RATING_PREF_LAST_SHOWN, System.currentTimeMillis())
                persistentDataService.putInt(RATING_PREF_SESSIONS, 0)

                return true
            }
        }

        return false
    }

    companion object : mu.KLogging() {
        /**
         * The version key ties the other three entries to the current app version, as enforced by
         * resetIfVersionChanged.
         */
        private const val RATING_PREF_VERSION = "RATING_PREF_VERSION"
        private const val RATING_PREF_SESSIONS = "RATING_PREF_SESSIONS"
        private const val RATING_PREF_LAST_SHOWN = "RATING_PREF_LAST_SHOWN"
        private const val RATING_PREF_FIRST_START = "RATING_PREF_FIRST_START"

        // Counts a session whenever the app comes to the foreground; an activity's resume within it
        // is no new session
        private object ForegroundFilter : Predicate<AppLifecycleEvent> {
            override fun test(event: AppLifecycleEvent): Boolean {
                return event == AppLifecycleEvent.Foreground
            }
        }
    }
}
