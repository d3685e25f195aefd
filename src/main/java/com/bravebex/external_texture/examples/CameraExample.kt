package com.bravebex.external_texture.examples

import android.graphics.SurfaceTexture
import android.hardware.Camera

import androidx.annotation.Keep

import com.bravebex.external_texture.ExternalTextureConfiguration
import com.bravebex.external_texture.SurfaceTextureListener
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

@Keep
class CameraExample(
    pool: ExternalTexturesPoolWrapperObject,
    proxy: ITextureIdListenerWrapperProxy
) :
    SurfaceTextureListener {

    /**
     * Registration only queues creation; the SurfaceTexture arrives later through ready().
     */
    init {
        pool.obtain(this, proxy, ExternalTextureConfiguration())
    }

    /**
     * The camera opens here because the preview needs a SurfaceTexture, which does not exist until
     * the render thread creates it.
     */
    override fun ready(surfaceTexture: SurfaceTexture) {
        val camera = Camera.open()
        camera.setPreviewTexture(surfaceTexture)
        camera.startPreview()
    }
}
