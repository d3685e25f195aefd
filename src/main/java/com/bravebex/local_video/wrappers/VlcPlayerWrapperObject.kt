/*
 * Plays a file or stream with libVLC and draws its video into an external texture obtained from a
 * pool when the object is built. The pool receives this object as its SurfaceTextureListener, and
 * ready() points libVLC's video output at the given surface texture, sized by textureWidth and
 * textureHeight. When playback starts, the event listener records the video track's size for the
 * next ready() call. release() tears down the player, texture handle and libVLC together.
 */
package com.bravebex.local_video.wrappers

import android.graphics.SurfaceTexture

import androidx.annotation.Keep

import com.bravebex.application.ApplicationConfiguration
import com.bravebex.basevr.utils.FdLog
import com.bravebex.external_texture.ExternalTextureConfiguration
import com.bravebex.external_texture.ExternalTextureHandle
import com.bravebex.external_texture.SurfaceTextureListener
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.HWDecoderUtil

@Keep
class VlcPlayerWrapperObject(
    pool: ExternalTexturesPoolWrapperObject,
    proxy: ITextureIdListenerWrapperProxy
) : AbstractVlcPlayerWrapperObject(pool, proxy), SurfaceTextureListener {

    /**
     * Created on first access, from the activity current at that moment; the player is built from
     * it, so it is released last.
     */
    private val libVLC by lazy { LibVLC(ApplicationConfiguration.currentActivity) }

    private val player by lazy { MediaPlayer(libVLC) }

    /**
     * These start values (2048 by 1152) are the size the pool is given in init.
     */
    private var textureHeight: Int = 1152

    private var textureWidth: Int = 2048

    private val textureHandle: ExternalTextureHandle

    init {
        textureHandle = pool.obtain(
            this,
            proxy,
            ExternalTextureConfiguration(
                asSurface = true,
                asSingleView = false,
                videoWidth = textureWidth,
                videoHeight = textureHeight
            )
        )
    }

    override fun play() {
        player.play()
    }

    override fun pause() {
        player.pause()
    }

    override fun playing(): Boolean = player.isPlaying

    override fun duration(): Long = player.length

    override fun position(): Long = player.time

    override fun setPosition(position: Long) {
        player.time = position
    }

    override fun playCurrentFile(filePath: String, isHls: Boolean) {
        val vlcPlayer = player
        vlcPlayer.setAudioOutput(aout)
        vlcPlayer.setEventListener(mediaPlayerListener)
        vlcPlayer.volume = 100
        val media = Media(libVLC, filePath)
        // Fast seek lets libVLC jump to a nearby key frame instead of the exact time, making
        // setPosition quicker.
        media.addOption(":input-fast-seek")
        vlcPlayer.media = media
        // The player keeps its own reference to the media.
        media.release()
        vlcPlayer.play()
    }

    override fun ready(surfaceTexture: SurfaceTexture) {
        val vlcVout = player.vlcVout
        // Detaching first lets ready() run again for a new texture or size without the old surface
        // staying attached.
        vlcVout.detachViews()
        vlcVout.setWindowSize(textureWidth, textureHeight)
        surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight)
        vlcVout.setVideoSurface(surfaceTexture)
        vlcVout.attachViews()
    }

    private val mediaPlayerListener = MediaPlayer.EventListener { event ->
        when (event.type) {
            MediaPlayer.Event.EndReached -> {
                // Stop plus position 0.0 (a fraction of the length) leaves the file rewound, so
                // play() starts it from the beginning.
                player.stop()
                player.position = 0.0f
            }
            MediaPlayer.Event.Playing -> {
                player.volume = 100
                // The new size only takes effect the next time ready() runs. Audio, or a video
                // track not known yet, keeps the size.
                textureWidth = player.currentVideoTrack?.width ?: textureWidth
                textureHeight = player.currentVideoTrack?.height ?: textureHeight
                FdLog.d("DISPLAY", "$textureWidth $textureHeight")
            }
        }
    }

    override fun release() {
        val vlcPlayer = player
        // Listeners are cleared before stop so no handler runs during teardown, and the media is
        // detached from the player before it is released.
        vlcPlayer.vlcVout.detachViews()
        val media = vlcPlayer.media
        if (media != null) {
            media.setEventListener(null)
        }
        vlcPlayer.setEventListener(null)
        vlcPlayer.stop()
        vlcPlayer.media = null
        media?.release()
        vlcPlayer.release()
        textureHandle.recycle()
        libVLC.release()
    }

    private val aout: String
        get() {
            // Only OPENSLES yields "opensles_android"; AUDIOTRACK (0) or any other result (-1)
            // yields "android_audiotrack".
            val output = HWDecoderUtil.getAudioOutputFromDevice()
            var aout = -1
            if (output == HWDecoderUtil.AudioOutput.AUDIOTRACK || output == HWDecoderUtil.AudioOutput.OPENSLES) {
                aout = if (output == HWDecoderUtil.AudioOutput.OPENSLES) AOUT_OPENSLES else AOUT_AUDIOTRACK
            }
            return if (aout == AOUT_OPENSLES) "opensles_android" else "android_audiotrack"
        }

    private val AOUT_AUDIOTRACK = 0
    private val AOUT_OPENSLES = 1
}
