/*
 * Declares the callbacks a player bridge reports to its owner. In the bridge shown, only
 * onPlayerReady is invoked, once the player is ready, and onError, with the exception text.
 */
package com.bravebex.exoplayer

interface ExoPlayerBridgeListener {
    fun onTimelineChanged()
    fun onPlaybackParametersChanged(speed: Float, pitch: Float, skipSilence: Boolean)
    fun onPeriodChangedPositionDiscontinuity()
    fun onRepeatModeSetOne()
    fun onRepeatModeSetOff()
    fun onRepeatModeSetAll()
    fun onInternalPositionDiscontinuity()
    fun onSeekAdjustedPositionDiscontinuity()
    fun onSeekOccuredPositionDiscontinuity()
    fun onLoadingChanged(loading : Boolean)
    fun onAdvertisementEnterPositionDiscontinuity()
    fun onShuffleModeChanged(shuffleModeEnabled: Boolean)
    fun onPlayerReady()
    fun onError(errorText: String)
    fun onSeekProcessed()
    fun onVideoReset()
    fun onVideoPrepared()
}
