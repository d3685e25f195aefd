// Stand-in for ExoPlayer 1 (not served by any registry here): only the playback states the project reads, those of ExoPlayer 2.19.1's Player.
package com.google.android.exoplayer

import com.google.android.exoplayer2.Player

object ExoPlayer {
    const val STATE_IDLE = Player.STATE_IDLE
    const val STATE_BUFFERING = Player.STATE_BUFFERING
    const val STATE_READY = Player.STATE_READY
    const val STATE_ENDED = Player.STATE_ENDED
}
