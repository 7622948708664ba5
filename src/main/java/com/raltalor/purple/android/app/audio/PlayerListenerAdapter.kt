package com.raltalor.purple.android.app.audio

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.c1
import com.google.android.exoplayer2.f1
import com.google.android.exoplayer2.r1
import com.google.android.exoplayer2.source.v0
import com.google.android.exoplayer2.z1.k_2

/**
 * A listener adapter class for the ExoPlayer.
 */
abstract class PlayerListenerAdapter : f1.a {

    /**
     * Empty default so subclasses override only the callbacks they need.
     */
    override fun P(timeline: r1, manifest: Any?, reason: Int) {

    }

    override fun e(playbackParameters: c1) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun a0(trackGroups: v0, trackSelections: k_2) {
    }

    override fun r() {
    }

    /**
     * Errors are ignored unless a subclass overrides this.
     */
    override fun o(error: ExoPlaybackException) {
    }

    override fun D(shuffleModeEnabled: Boolean) {
    }

    /**
     * Left empty here; subclasses reacting to play or pause state changes override this one.
     */
    override fun L(playWhenReady: Boolean, playbackState: Int) {

    }

    override fun l(reason: Int) {

    }

    override fun j(isLoading: Boolean) {

    }
}
