/*
 * Callback that receives an external texture's SurfaceTexture on the UI thread once it exists.
 */
package com.bravebex.external_texture

import android.graphics.SurfaceTexture

interface SurfaceTextureListener {
    fun ready(surfaceTexture: SurfaceTexture)
}
