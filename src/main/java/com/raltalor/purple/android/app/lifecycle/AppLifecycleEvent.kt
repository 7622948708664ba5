package com.raltalor.purple.android.app.lifecycle

/**
 * What happened to the app: it came to the foreground, an activity resumed, it went to the
 * background, or an activity was destroyed.
 */
enum class AppLifecycleEvent {
    Foreground,
    /**
     * Sent on each activity resume, whereas Foreground marks the whole app.
     */
    Resumed,
    Background,
    Destroyed
}
