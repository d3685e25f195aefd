/*
 * Tests the external texture pool with two shadows standing in for GL: GlTexture counts
 * updateTexImage latches and records release and buffer size, and PreviewCamera keeps the texture
 * a camera previews into. `render` runs pool.render() on a separate thread and joins it, after
 * which the main looper is idled to deliver listener callbacks, which must arrive on the main
 * thread. The first test follows a camera-style texture and a surface-style texture through
 * creation, per-frame latching and recycling; the second checks that CameraExample previews into a
 * pooled texture and releases both camera and texture.
 */
package com.bravebex.external_texture

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.Surface
import com.bravebex.HostTest
import com.bravebex.external_texture.examples.CameraExample
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy
import com.bravebex.vr.CardboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import kotlin.concurrent.thread

/** Records what the GL-less host can't show: latched frames, buffer size, release. */
@Implements(SurfaceTexture::class)
class GlTexture {
    /**
     * The SurfaceTexture this shadow belongs to, used to build a Surface that posts frames into
     * it.
     */
    @RealObject lateinit var real: SurfaceTexture
    var latched = 0
    var released = false
    var size = 0 to 0
    @Implementation fun updateTexImage() { latched++ }
    @Implementation fun release() { released = true }
    @Implementation fun setDefaultBufferSize(w: Int, h: Int) { size = w to h; last = this }
    companion object { @Volatile var last: GlTexture? = null }
}

/** Robolectric's camera, also keeping the preview texture. */
@Implements(Camera::class)
class PreviewCamera : ShadowCamera() {
    var texture: SurfaceTexture? = null
    /**
     * The test clears `last` before use, so it always points at the camera created during that
     * test.
     */
    @Implementation fun setPreviewTexture(t: SurfaceTexture?) { texture = t; last = this }
    companion object { var last: PreviewCamera? = null }
}

@Config(shadows = [GlTexture::class, PreviewCamera::class])
class ExternalTextureTest : HostTest() {
    private fun st(t: SurfaceTexture) = Shadow.extract<GlTexture>(t)
    // Unity's render thread
    private fun render(pool: ExternalTexturesPoolWrapperObject) = thread { pool.render() }.join()

    @Test
    fun poolCreatesLatchesAndRecycles() {
        Robolectric.buildActivity(CardboardActivity::class.java).setup()
        val pool = ExternalTexturesPoolWrapperObject()
        val events = mutableListOf<Any>()
        val textures = mutableListOf<SurfaceTexture>()
        fun obtain(conf: ExternalTextureConfiguration) = pool.obtain(object : SurfaceTextureListener {
            override fun ready(surfaceTexture: SurfaceTexture) {
                assertSame(Looper.getMainLooper(), Looper.myLooper())
                events += "texture"; textures += surfaceTexture
            }
        }, object : ITextureIdListenerWrapperProxy {
            override fun ready(textureId: Int) {
                assertSame(Looper.getMainLooper(), Looper.myLooper())
                events += textureId
            }
        }, conf)
        // A default configuration never sets a buffer size, so this texture stays at 0 to 0.
        val camera = obtain(ExternalTextureConfiguration())
        val video = obtain(ExternalTextureConfiguration(asSurface = true, videoWidth = 640, videoHeight = 360))
        // Neither obtaining nor rendering delivers anything until the main looper runs.
        assertEquals(0, events.size)
        render(pool)
        assertEquals(0, events.size)
        shadowOf(Looper.getMainLooper()).idle()
        // Each texture gives its SurfaceTexture and then a positive id, camera first, and the two
        // ids differ.
        assertEquals(listOf("texture", events[1], "texture", events[3]), events)
        assertTrue(events[1] as Int > 0 && events[3] != events[1])
        val (cam, vid) = textures.map { st(it) }
        assertEquals(640 to 360, vid.size)
        assertEquals(0 to 0, cam.size)
        // The camera texture latches on every render, while the video texture latches only when a
        // frame has been posted.
        render(pool); render(pool)
        assertEquals(2, cam.latched)
        assertEquals(0, vid.latched)
        // Drawing and posting one canvas puts one frame into the video texture, so the next two
        // renders latch it once.
        Surface(vid.real).run { unlockCanvasAndPost(lockCanvas(null)) }
        shadowOf(Looper.getMainLooper()).idle()
        render(pool); render(pool)
        assertEquals(1, vid.latched)
        camera.recycle(); video.recycle()
        Surface(vid.real).run { unlockCanvasAndPost(lockCanvas(null)) }
        shadowOf(Looper.getMainLooper()).idle()
        render(pool); render(pool); render(pool)
        // Over the last three renders the camera goes from 4 to 5 latches and the video latches
        // its posted frame, going from 1 to 2; both end released.
        assertEquals(listOf(5, 2, true, true), listOf(cam.latched, vid.latched, cam.released, vid.released))
    }

    @Test
    fun cameraExamplePreviewsOnItsTexture() {
        Robolectric.buildActivity(CardboardActivity::class.java).setup()
        val pool = ExternalTexturesPoolWrapperObject()
        var id = 0
        val example = CameraExample(pool, object : ITextureIdListenerWrapperProxy {
            override fun ready(textureId: Int) { id = textureId }
        })
        // Cleared so that a camera from an earlier test cannot be read.
        PreviewCamera.last = null
        render(pool)
        shadowOf(Looper.getMainLooper()).idle()
        val camera = PreviewCamera.last!!
        assertTrue(id > 0 && camera.isPreviewing)
        render(pool)
        // The render that created the texture latched nothing, so two renders give one latch.
        assertEquals(1, st(camera.texture!!).latched)
        example.release()
        render(pool)
        // A single render after release stops the preview and releases both the camera and its
        // texture.
        assertTrue(!camera.isPreviewing && camera.isReleased && st(camera.texture!!).released)
    }
}
