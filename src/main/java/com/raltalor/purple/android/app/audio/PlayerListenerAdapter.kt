/*
 * Gives empty bodies for ExoPlayer's Player.EventListener callbacks, so a subclass registered as a
 * player listener overrides only the events it handles and inherits no-ops for the rest.
 */
package com.raltalor.purple.android.app.audio

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * A listener adapter class for the ExoPlayer.
 */
abstract class PlayerListenerAdapter : Player.EventListener {

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
    }

    override fun onSeekProcessed() {
    }

    /**
     * Does nothing here, so a subclass that does not override this drops playback errors silently.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    /**
     * Both values arrive together; a subclass tracking play or pause must check playWhenReady as
     * well as playbackState.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

    }

    override fun onPositionDiscontinuity(reason: Int) {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }
}
