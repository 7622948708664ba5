/*
 * Merges the application's activity callbacks and the process lifecycle into one stream of
 * lifecycle events. A single PublishSubject is fed from both sources. Each destroyed activity
 * emits Destroyed. The process starting emits Foreground, and the process stopping emits
 * Background. Subscribers receive only events that happen after they subscribe.
 */
package com.raltalor.purple.android.app.purple.background

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.raltalor.purple.android.app.lifecycle.AppLifecycleEvent
import com.raltalor.purple.android.app.lifecycle.AppLifecycleService
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * [AppLifecycleService] from the process lifecycle (foreground, background: one event for each
 * move) and the activities' callbacks (destroyed).
 */
@Singleton
class BackgroundTasksImpl @Inject constructor(application: Application) : AppLifecycleService {

    /**
     * A PublishSubject keeps no last value, so a late subscriber misses earlier moves, such as the
     * first Foreground.
     */
    private val events = PublishSubject.create<AppLifecycleEvent>()

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            // Fires once for each destroyed activity, so three activities closing give three
            // Destroyed events.
            override fun onActivityDestroyed(activity: Activity) = events.onNext(AppLifecycleEvent.Destroyed)
        })
        // The process lifecycle may only be observed from the main thread.
        Handler(Looper.getMainLooper()).post {
            // The posted block runs after the constructor has returned. If the process is already
            // started by then, the lifecycle still calls onStart for the new observer, so a
            // Foreground event follows.
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) = events.onNext(AppLifecycleEvent.Foreground)
                override fun onStop(owner: LifecycleOwner) = events.onNext(AppLifecycleEvent.Background)
            })
        }
    }

    /**
     * hide() hands out the stream without the subject, so callers cannot push events into it.
     */
    override fun observeEvents(): Observable<AppLifecycleEvent> = events.hide()
}
