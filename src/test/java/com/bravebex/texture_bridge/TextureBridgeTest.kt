/*
 * Runs the camera and canvas producer examples against the texture bridge, with GlTexture and
 * PreviewCamera shadows recording the last texture and preview camera created. Each test sets up a
 * Cardboard activity, clears those records and creates a producer. It then inspects the recorded
 * texture: its size, what feeds it, and when it is released.
 */
package com.bravebex.texture_bridge

import android.os.Looper
import com.bravebex.HostTest
import com.bravebex.external_texture.GlTexture
import com.bravebex.external_texture.PreviewCamera
import com.bravebex.vr.CardboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [GlTexture::class, PreviewCamera::class])
class TextureBridgeTest : HostTest() {
    @Test
    fun cameraExampleGetsItsTexture() {
        Robolectric.buildActivity(CardboardActivity::class.java).setup()
        // The records are static and outlive a test, so they are cleared before the producer is
        // made.
        GlTexture.last = null; PreviewCamera.last = null
        val example = CameraExample()
        example.createProducer()
        shadowOf(Looper.getMainLooper()).idle()
        val texture = GlTexture.last!!
        val size = example.camera.parameters.previewSize
        // The texture is sized to the camera's preview size.
        assertEquals(size.width to size.height, texture.size)
        // The camera previews into the very object wrapped by the recorded texture.
        assertSame(texture.real, PreviewCamera.last!!.texture)
        assertTrue(shadowOf(example.camera).isPreviewing)
        // Unregistering by the producer's name releases its texture.
        TextureBridge.unregisterProducer("CAMERA_EXAMPLE")
        assertTrue(texture.released)
    }

    @Test
    fun canvasExampleDrawsFiveSeconds() {
        Robolectric.buildActivity(CardboardActivity::class.java).setup()
        GlTexture.last = null
        val start = System.currentTimeMillis()
        CanvasExample().createProducer()
        val texture = GlTexture.last!!
        var frames = 0
        texture.real.setOnFrameAvailableListener { frames++ }
        // Advances in 100 ms steps, sleeping and then draining the main looper, and does nothing
        // more once the texture is released.
        fun run(ms: Long) = repeat((ms / 100).toInt()) {
            if (!texture.released) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        }
        run(3000)
        assertEquals(500 to 500, texture.size)
        // After 3 s, at least 10 frames have arrived and the texture is still alive.
        assertTrue("$frames", frames >= 10 && !texture.released)
        run(9000)
        // Within up to 9 more seconds the texture is released, no earlier than 5 s after the
        // start.
        assertTrue(texture.released && System.currentTimeMillis() - start >= 5000)
        val drawn = frames
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the texture is released, no further frames arrive.
        assertEquals(drawn, frames)
    }
}
