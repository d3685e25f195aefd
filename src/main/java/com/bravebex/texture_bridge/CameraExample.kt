/*
 * Streams the camera preview into a texture obtained through TextureBridge. createProducer opens
 * the camera and registers under "CAMERA_EXAMPLE" with the preview size, and it must run before
 * onTextureChanged because that method uses the lateinit camera.
 */
package com.bravebex.texture_bridge

import android.graphics.SurfaceTexture
import android.hardware.Camera
import androidx.annotation.Keep
import com.bravebex.application.ApplicationConfiguration

class CameraExample : TextureProducer {

    @Keep
    fun createProducer() {
        camera = Camera.open()
        val parameters = camera.parameters
        val previewSize = parameters.previewSize
        TextureBridge.registerProducer("CAMERA_EXAMPLE",this, previewSize.width, previewSize.height)
    }

    override fun onTextureChanged(surfaceTexture: SurfaceTexture) {
        // The preview is attached and started on the current activity's UI thread, not on the
        // thread that delivers the texture.
        ApplicationConfiguration.currentActivity.runOnUiThread {
            camera.setPreviewTexture(surfaceTexture)
            camera.startPreview()
        }
    }

    lateinit var camera : Camera
}
