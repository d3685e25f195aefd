/*
 * Builds an ExoPlayer bound to the main looper and exposes its controls, each run through
 * onPlayerThread so the player is only touched on that thread. The RendererBuilder supplies the
 * Context at construction and a MediaSource on every prepare. Player events fan out to all
 * registered Listeners. Analytics events are turned into InfoListener calls that take
 * com.google.android.exoplayer types, with the player's formats wrapped in the chunk Format. The
 * listeners are attached in init, before any control call can run.
 */
package com.bravebex.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface

import com.google.android.exoplayer.TimeRange
import com.google.android.exoplayer.chunk.Format
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.video.VideoSize

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask

/**
 * Plays what its RendererBuilder builds on an ExoPlayer 2 bound to the main looper. Calls from
 * other threads (Unity's, the bridge's polling thread) run there and wait for the result.
 */
class ExoPlayerWrapper(private val rendererBuilder: RendererBuilder) {

    /**
     * context is read once to build the player; buildMediaSource is called again on each prepare.
     */
    interface RendererBuilder {
        val context: Context
        fun buildMediaSource(): MediaSource
    }

    /**
     * Callbacks run on the main thread, where the player delivers its events; playbackState is one
     * of Player.STATE_*.
     */
    interface Listener {
        fun onStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onError(error: Exception?)
        fun onVideoSizeChanged(
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        )
    }

    /**
     * sourceId is the track type (C.TRACK_TYPE_*) for loads, the window index for ranges; trigger
     * is the track selection reason.
     */
    interface InfoListener {
        fun onVideoFormatEnabled(format: Format?, trigger: Int, mediaTimeMs: Long)
        fun onAudioFormatEnabled(format: Format?, trigger: Int, mediaTimeMs: Long)
        fun onDroppedFrames(count: Int, elapsed: Long)
        fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrateEstimate: Long)
        fun onLoadStarted(
            sourceId: Int,
            length: Long,
            type: Int,
            trigger: Int,
            format: Format?,
            mediaStartTimeMs: Long,
            mediaEndTimeMs: Long
        )
        fun onLoadCompleted(
            sourceId: Int,
            bytesLoaded: Long,
            type: Int,
            trigger: Int,
            format: Format?,
            mediaStartTimeMs: Long,
            mediaEndTimeMs: Long,
            elapsedRealtimeMs: Long,
            loadDurationMs: Long
        )
        fun onDecoderInitialized(
            decoderName: String?,
            elapsedRealtimeMs: Long,
            initializationDurationMs: Long
        )
        fun onAvailableRangeChanged(sourceId: Int, availableRange: TimeRange?)
    }

    /**
     * Used by onPlayerThread to move work from other threads onto the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * With setLooper, the main looper becomes the player's application thread: player calls must
     * be made there, and listener callbacks arrive there.
     */
    private val player = ExoPlayer.Builder(rendererBuilder.context).setLooper(Looper.getMainLooper()).build()
    /**
     * Copy-on-write, so addListener can run on another thread while callbacks iterate a snapshot
     * on the main thread.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * There is only one; setInfoListener replaces any earlier one. Until it is set, analytics
     * events are dropped.
     */
    private var infoListener: InfoListener? = null

    /**
     * Reads and writes both go through onPlayerThread, so a caller off the main thread blocks
     * until the main thread has run them.
     */
    var playWhenReady: Boolean
        get() = onPlayerThread { player.playWhenReady }
        set(value) = onPlayerThread { player.playWhenReady = value }

    val playbackState: Int
        get() = onPlayerThread { player.playbackState }

    /**
     * ExoPlayer reports C.TIME_UNSET while the duration is unknown.
     */
    val duration: Long
        get() = onPlayerThread { player.duration }

    val currentPosition: Long
        get() = onPlayerThread { player.currentPosition }

    fun setSurface(surface: Surface) = onPlayerThread { player.setVideoSurface(surface) }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun setInfoListener(listener: InfoListener) {
        infoListener = listener
    }

    /**
     * Builds a new source on each call and replaces any earlier one before preparing.
     */
    fun prepare() = onPlayerThread {
        player.setMediaSource(rendererBuilder.buildMediaSource())
        player.prepare()
    }

    /**
     * An exact seek lands on the position itself; otherwise on the closest key frame, which is
     * faster.
     */
    fun seekTo(positionMs: Long, exact: Boolean) = onPlayerThread {
        player.setSeekParameters(if (exact) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
        player.seekTo(positionMs)
    }

    fun play() = onPlayerThread { player.play() }

    fun pause() = onPlayerThread { player.pause() }

    /**
     * Back to the start of the media, still prepared.
     */
    fun reset() = onPlayerThread { player.seekTo(0) }

    /**
     * ExoPlayer volume runs from 0 (silent) to 1 (full).
     */
    fun setVolume(volume: Float) = onPlayerThread { player.volume = volume }

    /**
     * A released ExoPlayer cannot be prepared again, so playing afterwards needs a new wrapper.
     */
    fun release() = onPlayerThread { player.release() }

    /**
     * On the main thread the block runs inline, because posting it and then calling get() there
     * would block the looper that has to run it. Elsewhere a FutureTask is posted, and get() waits
     * for it; if the block throws, get() rethrows the error wrapped in an ExecutionException.
     */
    private fun <T> onPlayerThread(block: () -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else FutureTask(block).also { handler.post(it) }.get()

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // onEvents batches the changes from one looper pass. So if play-when-ready and the
            // state change together, listeners get one onStateChanged carrying both current
            // values.
            if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                listeners.forEach { it.onStateChanged(player.playWhenReady, player.playbackState) }
            }
        }

        // The PlaybackException is handed on as the listener's Exception.
        override fun onPlayerError(error: PlaybackException) {
            listeners.forEach { it.onError(error) }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            listeners.forEach {
                it.onVideoSizeChanged(
                    videoSize.width,
                    videoSize.height,
                    videoSize.unappliedRotationDegrees,
                    videoSize.pixelWidthHeightRatio
                )
            }
        }
    }

    private val analyticsListener = object : AnalyticsListener {
        override fun onLoadStarted(eventTime: EventTime, info: LoadEventInfo, data: MediaLoadData) {
            // sourceId is the track type, for example C.TRACK_TYPE_VIDEO for a video load. length
            // is the data spec's length, which is C.LENGTH_UNSET when unknown. The format is
            // wrapped only when one is present.
            infoListener?.onLoadStarted(
                data.trackType, info.dataSpec.length, data.dataType, data.trackSelectionReason,
                data.trackFormat?.let { Format(it) }, data.mediaStartTimeMs, data.mediaEndTimeMs
            )
        }

        override fun onLoadCompleted(eventTime: EventTime, info: LoadEventInfo, data: MediaLoadData) {
            infoListener?.onLoadCompleted(
                data.trackType, info.bytesLoaded, data.dataType, data.trackSelectionReason,
                data.trackFormat?.let { Format(it) }, data.mediaStartTimeMs, data.mediaEndTimeMs,
                info.elapsedRealtimeMs, info.loadDurationMs
            )
        }

        override fun onVideoInputFormatChanged(
            eventTime: EventTime,
            format: com.google.android.exoplayer2.Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            // An input format change is reported as an enabled format. The trigger is always
            // C.SELECTION_REASON_UNKNOWN, and the time is the playback position at the event.
            infoListener?.onVideoFormatEnabled(Format(format), C.SELECTION_REASON_UNKNOWN, eventTime.eventPlaybackPositionMs)
        }

        override fun onAudioInputFormatChanged(
            eventTime: EventTime,
            format: com.google.android.exoplayer2.Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            infoListener?.onAudioFormatEnabled(Format(format), C.SELECTION_REASON_UNKNOWN, eventTime.eventPlaybackPositionMs)
        }

        override fun onDroppedVideoFrames(eventTime: EventTime, droppedFrames: Int, elapsedMs: Long) {
            infoListener?.onDroppedFrames(droppedFrames, elapsedMs)
        }

        // totalLoadTimeMs becomes elapsedMs and totalBytesLoaded becomes bytes.
        override fun onBandwidthEstimate(eventTime: EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
            infoListener?.onBandwidthSample(totalLoadTimeMs, totalBytesLoaded, bitrateEstimate)
        }

        // Video and audio decoders both report through onDecoderInitialized, which does not say
        // which kind it was.
        override fun onVideoDecoderInitialized(eventTime: EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
            infoListener?.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs)
        }

        override fun onAudioDecoderInitialized(eventTime: EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
            infoListener?.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs)
        }

        override fun onTimelineChanged(eventTime: EventTime, reason: Int) {
            // Passes 0 and the player's current duration, which is C.TIME_UNSET while still
            // unknown. The window index serves as sourceId.
            infoListener?.onAvailableRangeChanged(eventTime.windowIndex, TimeRange(0, player.duration))
        }
    }

    // After the listener objects above, which are initialized in declaration order.
    init {
        // Runs through onPlayerThread, so a wrapper built off the main thread blocks in its
        // constructor until both listeners are attached.
        onPlayerThread {
            player.addListener(playerListener)
            player.addAnalyticsListener(analyticsListener)
        }
    }
}
