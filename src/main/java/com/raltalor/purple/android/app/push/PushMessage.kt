package com.raltalor.purple.android.app.push

/**
 * One push message as it arrived: its data payload.
 */
data class PushMessage(val data: Map<String, String>)
