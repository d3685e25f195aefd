/*
 * Receives the SurfaceTexture to draw into once TextureBridge registers its producer.
 */
package com.bravebex.texture_bridge

import android.graphics.SurfaceTexture

interface TextureProducer {
    fun onTextureChanged(surfaceTexture: SurfaceTexture)
}
