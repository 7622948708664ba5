/*
 * Tests RatingManager's decision to show the rating prompt, fed by a PublishSubject of app
 * lifecycle events and keeping its counters in a PersistentDataServiceImpl over the "rating"
 * preferences. The test replaces RxJava's io scheduler with trampoline so each event is handled as
 * it is emitted, and tearDown restores it. The first-start time is written directly to move the
 * day count between calls to shouldShowDialog, which starts the counts again once it returns true.
 */
package com.raltalor.purple.android.app.purple.rating

import android.app.Application
import android.content.Context
import com.raltalor.purple.android.app.lifecycle.AppLifecycleEvent
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.internal.persistence.PersistentDataServiceImpl
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Thresholds from res/values/config.xml: first prompt after more than 5 sessions and 3 days. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RatingManagerTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val data = PersistentDataServiceImpl(app.resources, app.getSharedPreferences("rating", Context.MODE_PRIVATE))
    private val events = PublishSubject.create<AppLifecycleEvent>()

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * For example, daysAgo(3.5) is the current time minus 302,400,000 ms (3.5 × 86,400,000).
     */
    private fun daysAgo(days: Double) = System.currentTimeMillis() - (days * TimeUnit.DAYS.toMillis(1)).toLong()

    @Test
    fun asksOnlyAfterMoreSessionsAndDaysThanTheThresholdsThenStartsAgain() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val ratingManager = RatingManager(data, AppConfigurationManager(app), object : AppLifecycleService {
            override fun observeEvents() = events
        })
        // A launch comes to the foreground and resumes its activity: one session.
        repeat(5) { events.onNext(AppLifecycleEvent.Foreground); events.onNext(AppLifecycleEvent.Resumed) }
        events.onNext(AppLifecycleEvent.Background)
        // 3.5 days back already meets the day threshold, so the session count alone decides this
        // check.
        data.putLong("RATING_PREF_FIRST_START", daysAgo(3.5))
        assertFalse(ratingManager.shouldShowDialog()) // 5 sessions are not more than 5

        // This sixth Foreground, without a Resumed, brings the count past 5, since the next check
        // fails only on days.
        events.onNext(AppLifecycleEvent.Foreground)
        data.putLong("RATING_PREF_FIRST_START", daysAgo(2.5))
        // 2.5 days rounds up to 3.
        assertFalse(ratingManager.shouldShowDialog()) // 3 days (rounded up) are not more than 3

        data.putLong("RATING_PREF_FIRST_START", daysAgo(3.5))
        // Six sessions and 3.5 days, rounded up to 4, exceed both thresholds.
        assertTrue(ratingManager.shouldShowDialog())
        assertFalse(ratingManager.shouldShowDialog()) // sessions and days count again from the prompt
    }
}
