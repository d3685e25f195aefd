package com.bravebex.local_video

import android.os.Looper
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy
import com.bravebex.intents.PlayerHost
import com.bravebex.local_video.wrappers.VlcPlayerWrapperObject
import com.bravebex.vr.ParsedMedia
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.videolan.libvlc.MediaPlayer

// VLC runs instrumented: its library loads do nothing, ParsedMedia stands for its media, and its player's natives
// answer as a player that knows no track yet
class VlcPlayerWrapperObjectTest : PlayerHost() {
    // The player's Playing event for audio, or before the video track is known: the texture keeps its size
    @Test
    @Config(instrumentedPackages = ["org.videolan.libvlc"], shadows = [ParsedMedia::class])
    fun playingWithoutAVideoTrackKeepsTheTextureSize() {
        val vlc = VlcPlayerWrapperObject(ExternalTexturesPoolWrapperObject(), object : ITextureIdListenerWrapperProxy {
            override fun ready(textureId: Int) {}
        })
        vlc.playCurrentFile(storage.resolve("song.mp3").path, false)
        val player = (VlcPlayerWrapperObject::class.java.getDeclaredField("player\$delegate").apply { isAccessible = true }.get(vlc) as Lazy<*>).value
        player!!.javaClass.superclass.getDeclaredMethod("dispatchEventFromNative", Int::class.java, Long::class.java, Long::class.java, Float::class.java)
            .apply { isAccessible = true }.invoke(player, MediaPlayer.Event.Playing, 0L, 0L, 0f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2048, 1152), listOf("textureWidth", "textureHeight").map {
            VlcPlayerWrapperObject::class.java.getDeclaredField(it).apply { isAccessible = true }.get(vlc)
        })
    }
}
