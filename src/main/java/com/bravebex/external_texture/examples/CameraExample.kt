/*
 * Streams the camera preview into a pooled external texture. Construction obtains a handle; the
 * pool's render loop later creates the SurfaceTexture and calls ready, which opens the camera and
 * starts the preview. release() stops the camera and recycles the texture.
 */
package com.bravebex.external_texture.examples

import android.graphics.SurfaceTexture
import android.hardware.Camera

import androidx.annotation.Keep

import com.bravebex.external_texture.ExternalTextureConfiguration
import com.bravebex.external_texture.ExternalTextureHandle
import com.bravebex.external_texture.SurfaceTextureListener
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

@Keep
class CameraExample(
    pool: ExternalTexturesPoolWrapperObject,
    proxy: ITextureIdListenerWrapperProxy
) :
    SurfaceTextureListener {

    private val textureHandle: ExternalTextureHandle
    private var camera: Camera? = null

    init {
        // The default configuration is used as is.
        textureHandle = pool.obtain(this, proxy, ExternalTextureConfiguration())
    }

    /**
     * Runs only after the render thread has created the SurfaceTexture, so the preview target
     * exists here.
     */
    override fun ready(surfaceTexture: SurfaceTexture) {
        val camera = Camera.open()
        this.camera = camera
        camera.setPreviewTexture(surfaceTexture)
        camera.startPreview()
    }

    /**
     * Stops the preview, frees the camera for later opens and returns the texture to the pool.
     */
    fun release() {
        // The safe calls cover release() being called before ready() has opened a camera.
        camera?.stopPreview()
        camera?.release()
        camera = null
        textureHandle.recycle()
    }
}
