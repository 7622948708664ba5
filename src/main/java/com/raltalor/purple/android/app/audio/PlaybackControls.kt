package com.raltalor.purple.android.app.audio

import android.os.IBinder
import com.google.gson.annotations.SerializedName
import io.reactivex.Observable

/**
 * This contracts exposes the possible controls on the audio playback.
 */
interface PlaybackControls {

    /**
     * Current playback volume as held by the player.
     */
    fun getVolume(): Float

    /**
     * Sets the playback volume; the range accepted is decided by the implementation.
     */
    fun setVolume(volume: Float)

    /**
     * Observe progress updates of the playback.
     *
     * @return an observable that reflects the progress of the playback
     */
    fun observeProgress(): Observable<Progress>

    /**
     * Observe status updates of the playback.
     *
     * @return an observable that reflects the status of the playback
     */
    fun observeStatus(): Observable<Status>

    /**
     * Set the source (the audio file that should be played).
     *
     * @param displayName the display name of the audio asset
     * @param url the URL that should be played
     */
    fun setSource(displayName: String?, url: String)

    /**
     * Start playing the given audio URL.
     */
    fun play()

    /**
     * Pause playback.
     */
    fun pause()

    /**
     * Stop playback.
     */
    fun stop()

    /**
     * Seek to a given [time][position].
     *
     * @param position the time to seek to
     */
    fun seekTo(position: Long)


    /**
     * Contains information of the current progress of the playback.
     *
     * @property currentTime the current time of the playback
     * @property duration the duration of the current playback
     * @property bufferedTime the time that is currently buffered
     */
    data class Progress(
            @SerializedName("currentTime") val currentTime: Long = 0,
            @SerializedName("duration") val duration: Long = -1,
            @SerializedName("bufferedTime") val bufferedTime: Long = 0)

    /**
     * Contains information on the current status of the playback.
     *
     * @param displayName the display name of the current audio asset
     * @property url the current URL that is played back
     * @property playbackState the current playback state
     * @property error error if any
     */
    data class Status(
            @SerializedName("displayName") val displayName: String? = null,
            @SerializedName("url") val url: String? = null,
            @SerializedName("playbackState") val playbackState: String = "NONE",
            @SerializedName("error") val error: PlaybackError? = null
    )

    /**
     * Error that has occurred during playback.
     *
     * @property code the code of the error
     * @property message the message of the error
     */
    data class PlaybackError(
            @SerializedName("code") val code: Int,
            @SerializedName("message") val message: String
    )

    /**
     * This binder get awarded when the service is bound.
     * It provides a generic interface [PlaybackControls] to [play] or [pause].
     */
    interface PlaybackBinder : IBinder {

        // Returns the controls of the bound service, so callers can drive playback without knowing
        // the player type.
        fun getPlayer(): PlaybackControls
    }
}
