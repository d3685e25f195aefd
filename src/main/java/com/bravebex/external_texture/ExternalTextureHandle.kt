/*
 * Lets a client hand its texture back to the pool that created it without holding the pool's list
 * itself.
 */
package com.bravebex.external_texture

import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy

class ExternalTextureHandle(
    private val surfaceTextureListener: SurfaceTextureListener,
    private val textureIdListener: ITextureIdListenerWrapperProxy,
    private val externalTexture: ExternalTexture,
    private val pool: ExternalTexturesPoolWrapperObject
) {

    /**
     * Recycling is deferred: the pool only flags the texture here.
     */
    fun recycle() {
        pool.recycle(externalTexture)
    }
}
