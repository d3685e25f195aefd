/*
 * Plays HLS or separate video/audio streams through an ExoPlayerWrapper that renders into a
 * SurfaceTexture taken from an external texture pool. Construction asks the pool for a texture
 * handle on the UI thread, and the pool later hands the SurfaceTexture to ready(), which must
 * happen before any play or switch call. Each play or switch releases the current player, builds a
 * new one around a renderer builder, and attaches the surface and this object as listener.
 * playMedia then prepares it paused, and a background thread waits until onStateChanged has
 * flagged READY and a duration is known. Back on the UI thread it records the duration, notifies
 * connectedListener, applies any pending seek and starts playback. videoReady and exoPlayer are
 * shared between that polling thread and the UI thread.
 */
package com.bravebex.exoplayer

import android.graphics.SurfaceTexture
import android.net.Uri
import android.text.TextUtils
import android.view.Surface

import androidx.annotation.Keep

import com.bravebex.application.ApplicationConfiguration
import com.bravebex.basevr.utils.FdLog
import com.bravebex.external_texture.ExternalTextureConfiguration
import com.bravebex.external_texture.ExternalTextureHandle
import com.bravebex.external_texture.SurfaceTextureListener
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy
import com.google.android.exoplayer.ExoPlayer
import com.google.android.exoplayer.TimeRange
import com.google.android.exoplayer.chunk.Format
import com.google.android.exoplayer.util.Util

import kotlin.concurrent.thread

class ExoPlayerBridge(
    private val pool: ExternalTexturesPoolWrapperObject,
    private val proxy: ITextureIdListenerWrapperProxy,
    internal val connectedListener: ExoPlayerBridgeListener
) : SurfaceTextureListener, ExoPlayerWrapper.Listener,
    ExoPlayerWrapper.InfoListener {

    companion object {
        /**
         * Built once, when the class is first initialized, so currentActivity must already be set
         * by then.
         */
        private val userAgent =
            Util.getUserAgent(ApplicationConfiguration.currentActivity, "BraveBexX")
    }

    /**
     * Assigned only by ready(); the play methods read it, so calling them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var surfaceTexture: SurfaceTexture
    private var textureHandle: ExternalTextureHandle? = null
    /**
     * Holds the duration captured when the last player became ready; neither playMedia nor cleanUp
     * clears it, so a switch keeps the old value until the new player is ready.
     */
    internal var videoDuration: Long = 0
    /**
     * 0 for a fresh play, the old player's position for a switch; it is applied only when greater
     * than 0.
     */
    internal var seekPositionAfterPrepare: Long = 0
    // Both are read by the polling thread in playMedia.
    @Volatile
    internal var videoReady: Boolean = false
    @Volatile
    internal var exoPlayer: ExoPlayerWrapper? = null
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0
    internal var isReady = false

    /**
     * The pool call is posted to the UI thread, so textureHandle stays null until that runnable
     * runs; screenWidth and screenHeight still hold 0 here.
     */
    init {
        ApplicationConfiguration.currentActivity.runOnUiThread {
            textureHandle = pool.obtain(
                this@ExoPlayerBridge, proxy, ExternalTextureConfiguration(
                    true, true, screenWidth, screenHeight
                )
            )
        }
    }

    /**
     * The index is floor(random * 2n) % n, which always lands in 0..n-1; with the single entry
     * here, n = 1, so random 0.7 gives floor(1.4) = 1 and 1 % 1 = 0.
     */
    private fun getRandomUA(): String {
        val userAgents = getUserAgents()
        return userAgents[(Math.random() * userAgents
            .size * 2).toInt() % userAgents.size]
    }

    private fun getUserAgents() = listOf(userAgent)

    private fun playHLSInternal(videoUrl: String?, width: Int, height: Int, seekPosition: Long = 0){
        // The old player is released before the new one is created, so only one player renders
        // into the surface at a time.
        if (exoPlayer != null) {
            cleanUp()
        }

        val context = ApplicationConfiguration.currentActivity
        val randomUA = getRandomUA()
        val playerBuilder = HlsRendererBuilder(context, randomUA, videoUrl)
        exoPlayer = ExoPlayerWrapper(playerBuilder)

        val surface = Surface(surfaceTexture)
        exoPlayer?.setSurface(surface)
        exoPlayer?.addListener(this)

        exoPlayer?.setInfoListener(this)

        // These are stored before playMedia because its UI-thread callback reads
        // seekPositionAfterPrepare once the new player is ready.
        seekPositionAfterPrepare = seekPosition
        screenWidth = width
        screenHeight = height
        playMedia()
    }

    @Keep
    fun playHLS(videoUrl: String?, width: Int, height: Int) {
        playHLSInternal(videoUrl, width, height)
    }

    @Keep
    fun switchHLS(videoUrl: String?, width: Int, height: Int) {
        // The argument is evaluated before playHLSInternal releases the old player, so a stream at
        // 42000 ms restarts at 42000 ms after the new player is ready.
        playHLSInternal(videoUrl, width, height, exoPlayer?.currentPosition?:0)
    }

    private fun playCompositeInternal(videoUrl: String?, audioUrl: String?, width: Int, height: Int, seekPosition: Long = 0) {
        if (exoPlayer != null) {
            cleanUp()
        }

        val videoUri = Uri.parse(videoUrl)
        FdLog.d("videoUrl: $videoUri")
        // A null or empty audioUrl yields a null audio Uri.
        val audioUri = if (TextUtils.isEmpty(audioUrl)) null else Uri.parse(audioUrl)
        FdLog.d("audioUrl: $audioUri")

        val context = ApplicationConfiguration.currentActivity
        val randomUA = getRandomUA()
        val playerBuilder = ExtractorRendererBuilder(context, randomUA, videoUri, audioUri)
        exoPlayer = ExoPlayerWrapper(playerBuilder)
        val surface = Surface(surfaceTexture)
        exoPlayer?.setSurface(surface)
        exoPlayer?.addListener(this)
        exoPlayer?.setInfoListener(this)

        seekPositionAfterPrepare = seekPosition
        screenWidth = width
        screenHeight = height
        playMedia()
    }

    @Keep
    fun playComposite(videoUrl: String?, audioUrl: String?, width: Int, height: Int) {
        playCompositeInternal(videoUrl, audioUrl, width, height)
    }

    @Keep
    fun switchComposite(videoUrl: String?, audioUrl: String?, width: Int, height: Int) {
        // As with switchHLS, the position is read from the old player before it is released.
        playCompositeInternal(videoUrl, audioUrl, width, height, exoPlayer?.currentPosition?:0)
    }

    private fun playMedia() {
        videoReady = false
        isReady = false
        // Preparing paused keeps playback from starting before the pending seek is applied.
        exoPlayer?.playWhenReady = false
        exoPlayer?.prepare()
        // This has no timeout. Until the player reaches READY with a nonzero duration, the thread
        // polls every 100 ms; it stops when a switch or cleanUp replaces or releases the player.
        val player = exoPlayer
        thread {
            // Poll until the player is ready and reports a known duration
            while (true) {
                if (exoPlayer !== player) return@thread
                // videoReady is set on the UI thread by onStateChanged; a READY player with a
                // duration of 0 keeps the loop waiting.
                if (videoReady && (exoPlayer?.duration ?: 0L) != 0L) {
                    break
                }
                Thread.sleep(100)
            }
            ApplicationConfiguration.currentActivity?.runOnUiThread {
                // Checked again because the player may have been replaced between the loop exiting
                // and this runnable running.
                if (exoPlayer !== player) return@runOnUiThread
                videoDuration = exoPlayer!!.duration
                FdLog.d("videoLength: ${getVideoLength()}")
                isReady = true
                // The nested post runs after the current runnable has finished, so the listener is
                // notified only after videoDuration and isReady are set; seeking and starting
                // follow the notification.
                ApplicationConfiguration.currentActivity?.runOnUiThread {
                    connectedListener.onPlayerReady()
                    if (seekPositionAfterPrepare > 0) exoPlayer?.seekTo(seekPositionAfterPrepare, true)
                    exoPlayer?.playWhenReady = true
                }
            }
        }
    }

    @Keep
    fun cleanUp() {
        // Clearing the player makes any polling thread exit on its next identity check.
        videoReady = false
        exoPlayer?.pause()
        exoPlayer?.release()
        exoPlayer = null
    }

    @Keep
    fun setIsPlaying(isPlaying: Boolean) {
        if (isPlaying == getIsPlaying()) return
        if (!isPlaying) {
            exoPlayer?.pause()
        } else {
            exoPlayer?.play()
        }
    }

    @Keep
    fun getIsPlaying(): Boolean {
        // Elvis binds tighter than && here, so the result is true only when playback is requested
        // and the state is READY; a buffering player counts as not playing.
        return exoPlayer?.playWhenReady ?: false && exoPlayer?.playbackState == ExoPlayer.STATE_READY
    }

    @Keep
    fun getIsBuffering(): Boolean {
        // With no player, the state falls back to IDLE, which is neither BUFFERING nor READY, so
        // the result is false.
        return exoPlayer?.playbackState ?: ExoPlayer.STATE_IDLE == ExoPlayer.STATE_BUFFERING
    }

    @Keep
    fun isPrepared(): Boolean {
        // videoReady is cleared by playMedia and cleanUp, so this is false right after a switch
        // until the new player reaches READY.
        return videoReady && exoPlayer?.playbackState ?: ExoPlayer.STATE_IDLE == ExoPlayer.STATE_READY && getVideoLength() > 0
    }

    @Keep
    fun reset() {
        exoPlayer?.reset()
    }

    @Keep
    fun setTime(time: Long) {
        exoPlayer?.seekTo(time, false)
    }

    @Keep
    fun getCurrentTime(): Long {
        return exoPlayer?.currentPosition ?: 0
    }

    @Keep
    fun getVolume(): Float {
        // The volume passed to setVolume is not stored, so this always reports 1.0.
        return 1.0f
    }

    @Keep
    fun setVolume(volume: Float) {
        exoPlayer?.setVolume(volume)
    }

    @Keep
    fun getVideoLength(): Long {
        return videoDuration
    }

    override fun onError(error: Exception?) {
        // Null errors are dropped; the listener receives the exception's toString text.
        if (error != null) connectedListener.onError(error.toString())
    }

    /**
     * Only READY changes state here; later ENDED or BUFFERING states leave videoReady true, since
     * only playMedia and cleanUp reset it.
     */
    override fun onStateChanged(playWhenReady: Boolean, playbackState: Int) {
        ApplicationConfiguration.currentActivity.runOnUiThread {
            val sb = StringBuilder()
            sb.append("state changed: ")

            when (playbackState) {
                ExoPlayer.STATE_ENDED -> sb.append("STATE ENDED")
                ExoPlayer.STATE_BUFFERING -> sb.append("STATE BUFFERING")
                ExoPlayer.STATE_IDLE -> sb.append("STATE IDLE")
                ExoPlayer.STATE_READY -> sb.append("STATE READY")
            }

            if (playbackState == ExoPlayer.STATE_READY){
                if (!videoReady) {
                    videoReady = true
                }
            }

            FdLog.d(sb.toString())
        }
    }

    /**
     * These InfoListener callbacks and the Listener video-size callback are implemented as no-ops.
     */
    override fun onLoadStarted(
        sourceId: Int,
        length: Long,
        type: Int,
        trigger: Int,
        format: Format?,
        mediaStartTimeMs: Long,
        mediaEndTimeMs: Long
    ) {
    }

    override fun onLoadCompleted(
        sourceId: Int,
        bytesLoaded: Long,
        type: Int,
        trigger: Int,
        format: Format?,
        mediaStartTimeMs: Long,
        mediaEndTimeMs: Long,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long
    ) {
    }

    override fun onVideoFormatEnabled(format: Format?, trigger: Int, mediaTimeMs: Long) {
    }

    override fun onAudioFormatEnabled(format: Format?, trigger: Int, mediaTimeMs: Long) {
    }

    override fun onDroppedFrames(count: Int, elapsed: Long) {
    }

    override fun onVideoSizeChanged(
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {

    }

    override fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrateEstimate: Long) {
    }

    override fun onDecoderInitialized(
        decoderName: String?,
        elapsedRealtimeMs: Long,
        initializationDurationMs: Long
    ) {

    }

    override fun onAvailableRangeChanged(sourceId: Int, availableRange: TimeRange?) {

    }

    /**
     * Called with the pooled texture; every later play or switch wraps it in a new Surface.
     */
    override fun ready(surfaceTexture: SurfaceTexture){
        this.surfaceTexture = surfaceTexture
    }
}
